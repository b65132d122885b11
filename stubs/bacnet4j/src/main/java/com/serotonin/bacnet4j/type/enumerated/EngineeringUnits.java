package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's EngineeringUnits (called members only): the units of an analog object; unnamed
// ids print as numbers.
public class EngineeringUnits extends Enumerated {
    public static final EngineeringUnits noUnits = new EngineeringUnits(95);

    public static EngineeringUnits forId(int id) {
        return lookupId(EngineeringUnits.class, id, EngineeringUnits::new);
    }

    public static String nameForId(int id) {
        return lookupName(EngineeringUnits.class, id);
    }

    public static EngineeringUnits forName(String name) {
        return lookupName(EngineeringUnits.class, name);
    }

    public EngineeringUnits(int value) {
        super(value);
    }
}
