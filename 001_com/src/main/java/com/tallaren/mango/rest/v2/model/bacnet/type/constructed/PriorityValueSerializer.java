/*
 * Writes a PriorityValue as one field named after the runtime class of the value it holds, the
 * counterpart of PriorityValueBuilder's property names. It inspects the class returned by
 * getConstructedValue() and walks a fixed list of type tests. The matching branch hands the typed
 * value to Jackson's default serialization under that field name.
 */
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
        // Only the class is taken here. The typed getter in the matching branch supplies the value
        // that is written, and this method writes no object start or end itself.
        Class<? extends Encodable> encodable = value.getConstructedValue().getClass();

        // isAssignableFrom also matches subclasses, so the order of the tests decides the field
        // name. For example, any subclass of Enumerated is written as "enumerated", and a class
        // matching two tests is named by the earlier one.
        if(Null.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("null", value.getNullValue(), gen);
        } else if(Real.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("real", value.getRealValue(), gen);
        } else if(Enumerated.class.isAssignableFrom(encodable)){
            serializers.defaultSerializeField("enumerated", value.getEnumeratedValue(), gen);
        } else if(UnsignedInteger.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("unsignedInteger", value.getUnsignedValue(), gen);
        } else if(com.serotonin.bacnet4j.type.primitive.Boolean.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("boolean", value.getBooleanValue(), gen);
        } else if(SignedInteger.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("signedInteger", value.getSignedValue(), gen);
        } else if(com.serotonin.bacnet4j.type.primitive.Double.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("double", value.getDoubleValue(), gen);
        } else if(Time.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("time", value.getTimeValue(), gen);
        } else if(CharacterString.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("characterString", value.getCharacterStringValue(), gen);
        } else if(OctetString.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("octetString", value.getOctetStringValue(), gen);
        } else if(BitString.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("bitString", value.getBitStringValue(), gen);
        } else if(Date.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("date", value.getDateValue(), gen);
        } else if(ObjectIdentifier.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("objectIdentifier", value.getOidValue(), gen);
        } else if(DateTime.class.isAssignableFrom(encodable)) {
            serializers.defaultSerializeField("dateTime", value.getDateTimeValue(), gen);
        } else {
            // Any value whose class matches none of the tests above falls back to
            // "ambiguousValue", written from the raw constructed value; PriorityValueBuilder reads
            // that name through withAmbiguousValue.
            serializers.defaultSerializeField("ambiguousValue", value.getConstructedValue(), gen);
        }
    }

}
