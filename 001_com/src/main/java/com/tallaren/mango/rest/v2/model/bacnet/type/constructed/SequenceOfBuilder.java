/*
 * Builds a SequenceOf from a JSON object's "values" list. Jackson creates the builder through the
 * annotated constructor, then calls build(), which wraps the list in a new SequenceOf.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;

import java.util.List;

@JsonPOJOBuilder
public class SequenceOfBuilder {

    private List<? extends Encodable> values;

    @JsonCreator
    public SequenceOfBuilder(@JsonProperty("values") List<? extends Encodable> values) {
        this.values = values;
    }

    public SequenceOf<? extends Encodable> build() {
        return new SequenceOf<>(values);
    }

}
