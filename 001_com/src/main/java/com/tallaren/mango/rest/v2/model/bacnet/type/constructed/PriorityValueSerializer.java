package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tallaren.mango.rest.v2.model.bacnet.AbstractJavaTypeSerializer;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.io.IOException;

public class PriorityValueSerializer extends AbstractJavaTypeSerializer<PriorityValue>{

    @Override
    public void serialize(PriorityValue value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        Class<? extends Encodable> encodable = value.getConstructedValue().getClass();

        if(encodable.isAssignableFrom(Null.class)) {
            serializers.defaultSerializeField("null", value.getNullValue(), gen);
        } else if(encodable.isAssignableFrom(Real.class)) {
            serializers.defaultSerializeField("real", value.getRealValue(), gen);
        } else if(encodable.isAssignableFrom(Enumerated.class)){
            serializers.defaultSerializeField("enumerated", value.getEnumeratedValue(), gen);
        } else if(encodable.isAssignableFrom(UnsignedInteger.class)) {
            serializers.defaultSerializeField("unsignedInteger", value.getUnsignedValue(), gen);
        } else if(encodable.isAssignableFrom(com.serotonin.bacnet4j.type.primitive.Boolean.class)) {
            serializers.defaultSerializeField("boolean", value.getBooleanValue(), gen);
        } else if(encodable.isAssignableFrom(SignedInteger.class)) {
            serializers.defaultSerializeField("signedInteger", value.getSignedValue(), gen);
        } else if(encodable.isAssignableFrom(com.serotonin.bacnet4j.type.primitive.Double.class)) {
            serializers.defaultSerializeField("double", value.getDoubleValue(), gen);
        } else if(encodable.isAssignableFrom(Time.class)) {
            serializers.defaultSerializeField("time", value.getTimeValue(), gen);
        } else if(encodable.isAssignableFrom(CharacterString.class)) {
            serializers.defaultSerializeField("characterString", value.getCharacterStringValue(), gen);
        } else if(encodable.isAssignableFrom(OctetString.class)) {
            serializers.defaultSerializeField("octetString", value.getOctetStringValue(), gen);
        } else if(encodable.isAssignableFrom(BitString.class)) {
            serializers.defaultSerializeField("bitString", value.getBitStringValue(), gen);
        } else if(encodable.isAssignableFrom(Date.class)) {
            serializers.defaultSerializeField("date", value.getDateValue(), gen);
        } else if(encodable.isAssignableFrom(ObjectIdentifier.class)) {
            serializers.defaultSerializeField("objectIdentifier", value.getOidValue(), gen);
        } else if(encodable.isAssignableFrom(DateTime.class)) {
            serializers.defaultSerializeField("dateTime", value.getDateTimeValue(), gen);
        } else {
            serializers.defaultSerializeField("ambiguousValue", value.getConstructedValue(), gen);
        }
    }

}
