package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

// Stand-in for the BACnet library's Polarity (called members only): the polarity of a binary input.
public class Polarity extends Enumerated {
    public static final Polarity normal = new Polarity(0);
    public static final Polarity reverse = new Polarity(1);

    public static Polarity forId(int id) {
        return lookupId(Polarity.class, id, Polarity::new);
    }

    public static String nameForId(int id) {
        return lookupName(Polarity.class, id);
    }

    public static Polarity forName(String name) {
        return lookupName(Polarity.class, name);
    }

    public Polarity(int value) {
        super(value);
    }
}
