package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

// Stand-in for the BACnet library's PropertyValue (called members only): a property, optional array index,
// value and optional write priority.
public class PropertyValue extends Encodable {
    private final PropertyIdentifier propertyIdentifier;
    private final UnsignedInteger propertyArrayIndex;
    private final Encodable value;
    private final UnsignedInteger priority;

    public PropertyValue(PropertyIdentifier propertyIdentifier, Encodable value) {
        this(propertyIdentifier, null, value, null);
    }

    public PropertyValue(PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex, Encodable value,
            UnsignedInteger priority) {
        this.propertyIdentifier = propertyIdentifier;
        this.propertyArrayIndex = propertyArrayIndex;
        this.value = value;
        this.priority = priority;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public UnsignedInteger getPropertyArrayIndex() {
        return propertyArrayIndex;
    }

    public Encodable getValue() {
        return value;
    }

    public UnsignedInteger getPriority() {
        return priority;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { propertyIdentifier, propertyArrayIndex, value, priority };
    }
}
