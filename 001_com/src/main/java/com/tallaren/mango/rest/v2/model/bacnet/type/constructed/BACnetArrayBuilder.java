/*
 * Turns a JSON object's "values" list into a BACnetArray. Jackson creates this builder through the
 * annotated constructor and then calls build(), which passes the list to a new BACnetArray.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;

import java.util.List;

public class BACnetArrayBuilder {

    private List<? extends Encodable> values;

    @JsonCreator
    public BACnetArrayBuilder(@JsonProperty("values") List<? extends Encodable> values) {
        this.values = values;
    }

    public BACnetArray<? extends Encodable> build() {
        return new BACnetArray<>(values);
    }
}
