package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.exception.BACnetRuntimeException;
import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's PropertyIdentifier (called members only): the identifier of a property; forName
// throws for an unknown name.
public class PropertyIdentifier extends Enumerated {
    /**
     * The library names every standard property; any other id here prints as a bare number, and
     * forName throws for its name.
     */
    public static final PropertyIdentifier activeText = new PropertyIdentifier(4);
    public static final PropertyIdentifier covIncrement = new PropertyIdentifier(22);
    public static final PropertyIdentifier description = new PropertyIdentifier(28);
    public static final PropertyIdentifier elapsedActiveTime = new PropertyIdentifier(33);
    public static final PropertyIdentifier inactiveText = new PropertyIdentifier(46);
    public static final PropertyIdentifier modelName = new PropertyIdentifier(70);
    public static final PropertyIdentifier numberOfStates = new PropertyIdentifier(74);
    public static final PropertyIdentifier objectIdentifier = new PropertyIdentifier(75);
    public static final PropertyIdentifier objectList = new PropertyIdentifier(76);
    public static final PropertyIdentifier objectName = new PropertyIdentifier(77);
    public static final PropertyIdentifier objectType = new PropertyIdentifier(79);
    public static final PropertyIdentifier outOfService = new PropertyIdentifier(81);
    public static final PropertyIdentifier outputUnits = new PropertyIdentifier(82);
    public static final PropertyIdentifier polarity = new PropertyIdentifier(84);
    public static final PropertyIdentifier presentValue = new PropertyIdentifier(85);
    public static final PropertyIdentifier priorityArray = new PropertyIdentifier(87);
    public static final PropertyIdentifier protocolObjectTypesSupported = new PropertyIdentifier(96);
    public static final PropertyIdentifier protocolServicesSupported = new PropertyIdentifier(97);
    public static final PropertyIdentifier relinquishDefault = new PropertyIdentifier(104);
    public static final PropertyIdentifier stateText = new PropertyIdentifier(110);
    public static final PropertyIdentifier statusFlags = new PropertyIdentifier(111);
    public static final PropertyIdentifier units = new PropertyIdentifier(117);
    public static final PropertyIdentifier vendorName = new PropertyIdentifier(121);
    public static final PropertyIdentifier averageValue = new PropertyIdentifier(125);

    public static PropertyIdentifier forId(int id) {
        return lookupId(PropertyIdentifier.class, id, PropertyIdentifier::new);
    }

    public static String nameForId(int id) {
        return lookupName(PropertyIdentifier.class, id);
    }

    public static PropertyIdentifier forName(String name) {
        PropertyIdentifier e = lookupName(PropertyIdentifier.class, name);
        if (e == null)
            throw new BACnetRuntimeException("Unknown PropertyIdentifier name: " + name);
        return e;
    }

    public PropertyIdentifier(int value) {
        super(value);
    }
}
