package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

// Stand-in for the BACnet library's ObjectProperties (called members only).
public class ObjectProperties {
    private static final ObjectType[] COMMANDABLE = { ObjectType.analogOutput, ObjectType.analogValue,
            ObjectType.binaryOutput, ObjectType.binaryValue, ObjectType.multiStateOutput, ObjectType.multiStateValue,
            ObjectType.accessDoor, ObjectType.bitstringValue, ObjectType.characterstringValue,
            ObjectType.datePatternValue, ObjectType.dateValue, ObjectType.datetimePatternValue,
            ObjectType.datetimeValue, ObjectType.integerValue, ObjectType.largeAnalogValue,
            ObjectType.octetstringValue, ObjectType.positiveIntegerValue, ObjectType.timePatternValue,
            ObjectType.timeValue, ObjectType.lightingOutput, ObjectType.binaryLightingOutput };

    // True for the present value of the object types that may have a priority array.
    public static boolean isCommandable(ObjectType type, PropertyIdentifier pid) {
        return type != null && PropertyIdentifier.presentValue.equals(pid) && type.isOneOf(COMMANDABLE);
    }
}
