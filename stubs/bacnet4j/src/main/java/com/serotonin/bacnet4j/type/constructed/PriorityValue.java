package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Double;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's PriorityValue (called members only): one slot of a priority array. The typed
// getters cast the held value to the type asked for.
public class PriorityValue extends Encodable {
    private final Encodable value;

    public PriorityValue(Encodable value) {
        this.value = value == null ? Null.instance : value;
    }

    public Encodable getConstructedValue() {
        return value;
    }

    public Null getNullValue() {
        return (Null) value;
    }

    public Real getRealValue() {
        return (Real) value;
    }

    public Enumerated getEnumeratedValue() {
        return (Enumerated) value;
    }

    public UnsignedInteger getUnsignedValue() {
        return (UnsignedInteger) value;
    }

    public Boolean getBooleanValue() {
        return (Boolean) value;
    }

    public SignedInteger getSignedValue() {
        return (SignedInteger) value;
    }

    public Double getDoubleValue() {
        return (Double) value;
    }

    public Time getTimeValue() {
        return (Time) value;
    }

    public CharacterString getCharacterStringValue() {
        return (CharacterString) value;
    }

    public OctetString getOctetStringValue() {
        return (OctetString) value;
    }

    public BitString getBitStringValue() {
        return (BitString) value;
    }

    public Date getDateValue() {
        return (Date) value;
    }

    public ObjectIdentifier getOidValue() {
        return (ObjectIdentifier) value;
    }

    public DateTime getDateTimeValue() {
        return (DateTime) value;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { value };
    }
}
