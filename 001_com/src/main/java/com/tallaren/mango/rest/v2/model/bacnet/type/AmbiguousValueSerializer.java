/*
 * Turns an AmbiguousValue into JSON as its raw encoded bytes under a data field.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.io.IOException;

public class AmbiguousValueSerializer  extends AbstractJavaTypeSerializer<AmbiguousValue> {

    @Override
    public void serialize(AmbiguousValue value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // A fresh queue receives the value's encoding; popAll drains every byte, and Jackson
        // writes the byte array as Base64 text.
        ByteQueue extractor = new ByteQueue();
        value.write(extractor);
        serializers.defaultSerializeField("data", extractor.popAll(), gen);
    }
}
