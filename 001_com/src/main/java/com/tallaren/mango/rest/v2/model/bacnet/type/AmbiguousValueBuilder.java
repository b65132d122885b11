/*
 * Collects raw bytes via withData and creates the AmbiguousValue from them in build, for Jackson
 * builder deserialization.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type;

import com.serotonin.bacnet4j.type.AmbiguousValue;

public class AmbiguousValueBuilder {
    private byte[] data;

    public AmbiguousValueBuilder withData(byte[] data) {
        this.data = data;
        return this;
    }

    public AmbiguousValue build() {
        return new AmbiguousValue(data);
    }

}
