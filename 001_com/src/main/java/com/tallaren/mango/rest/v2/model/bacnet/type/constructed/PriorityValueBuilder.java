/*
 * Reads a PriorityValue from JSON holding one property named after a BACnet type, such as "real",
 * "enumerated" or "dateTime". For each property present, Jackson calls the matching with-method,
 * whose name comes from the default "with" prefix. Jackson then calls build() once, which picks
 * one stored value by a fixed precedence and wraps it. The property names line up with those
 * PriorityValueSerializer writes, so its output reads back into the same choice.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.serotonin.bacnet4j.type.AmbiguousValue;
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

@JsonPOJOBuilder
public class PriorityValueBuilder {

    /**
     * Each field holds the value for one possible choice. All start null, and build() looks only
     * at the non-null ones.
     */
    private Null nullObj;
    private Real real;
    private Enumerated enumerated;
    private UnsignedInteger unsignedInteger;
    /**
     * Written fully qualified, because importing this Boolean would shadow java.lang.Boolean
     * throughout the file; the same holds for Double below.
     */
    private com.serotonin.bacnet4j.type.primitive.Boolean booleanObj;
    private SignedInteger signedInteger;
    private com.serotonin.bacnet4j.type.primitive.Double doubleObj;
    private Time time;
    private CharacterString characterString;
    private OctetString octetString;
    private BitString bitString;
    private Date date;
    private ObjectIdentifier objectIdentifier;
    private AmbiguousValue ambiguousValue;
    private DateTime dateTime;

    /**
     * Only the presence of the Null value matters: build() checks that it is set and then uses the
     * shared Null.instance, not this object.
     */
    public PriorityValueBuilder withNull(Null nullObj) {
        this.nullObj = nullObj;
        return this;
    }

    public PriorityValueBuilder withReal(Real real) {
        this.real = real;
        return this;
    }

    public PriorityValueBuilder withEnumerated(Enumerated enumerated) {
        this.enumerated = enumerated;
        return this;
    }

    public PriorityValueBuilder withUnsignedInteger(UnsignedInteger unsignedInteger) {
        this.unsignedInteger = unsignedInteger;
        return this;
    }

    public PriorityValueBuilder withBoolean(com.serotonin.bacnet4j.type.primitive.Boolean booleanObj) {
        this.booleanObj = booleanObj;
        return this;
    }

    public PriorityValueBuilder withSignedInteger(SignedInteger signedInteger) {
        this.signedInteger = signedInteger;
        return this;
    }

    public PriorityValueBuilder withDouble(com.serotonin.bacnet4j.type.primitive.Double doubleObj) {
        this.doubleObj = doubleObj;
        return this;
    }

    public PriorityValueBuilder withTime(Time time) {
        this.time = time;
        return this;
    }

    public PriorityValueBuilder withCharacterString(CharacterString characterString) {
        this.characterString = characterString;
        return this;
    }

    public PriorityValueBuilder withOctetString(OctetString octetString) {
        this.octetString = octetString;
        return this;
    }

    public PriorityValueBuilder withBitString(BitString bitString) {
        this.bitString = bitString;
        return this;
    }

    public PriorityValueBuilder withDate(Date date) {
        this.date = date;
        return this;
    }

    public PriorityValueBuilder withObjectIdentifier(ObjectIdentifier objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
        return this;
    }

    /**
     * Fed by an "ambiguousValue" property, the same name the serializer uses for its fallback
     * case.
     */
    public PriorityValueBuilder withAmbiguousValue(AmbiguousValue ambiguousValue) {
        this.ambiguousValue = ambiguousValue;
        return this;
    }

    public PriorityValueBuilder withDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    /**
     * Checks run top to bottom and the first non-null field wins. For example, if the JSON sets
     * both "real" and "enumerated", the result holds the Real and the Enumerated is dropped.
     * dateTime is tested before ambiguousValue, which is the reverse of the field order. If no
     * property was set, build() returns null instead of throwing, so callers receive a null
     * PriorityValue.
     */
    public PriorityValue build() {
        if (nullObj != null)
            return new PriorityValue(Null.instance);
        else if (real != null)
            return new PriorityValue(real);
        else if (enumerated != null)
            return new PriorityValue(enumerated);
        else if (unsignedInteger != null)
            return new PriorityValue(unsignedInteger);
        else if (booleanObj != null)
            return new PriorityValue(booleanObj);
        else if (signedInteger != null)
            return new PriorityValue(signedInteger);
        else if (doubleObj != null)
            return new PriorityValue(doubleObj);
        else if (time != null)
            return new PriorityValue(time);
        else if (characterString != null)
            return new PriorityValue(characterString);
        else if (octetString != null)
            return new PriorityValue(octetString);
        else if (bitString != null)
            return new PriorityValue(bitString);
        else if (date != null)
            return new PriorityValue(date);
        else if (objectIdentifier != null)
            return new PriorityValue(objectIdentifier);
        else if (dateTime != null)
            return new PriorityValue(dateTime);
        else if (ambiguousValue != null)
            return new PriorityValue(ambiguousValue);
        else
            return null;
    }
}
