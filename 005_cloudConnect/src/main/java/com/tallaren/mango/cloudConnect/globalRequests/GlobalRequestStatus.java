/*
 * Status codes exchanged as the first int of every reply; enumFor maps a received int back to its
 * constant.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.util.ReverseEnum;
import com.tallaren.mango.util.ReverseEnumMap;

public enum GlobalRequestStatus implements ReverseEnum<Integer> {
    OK(0),
    EXCEPTION(1),
    NO_RESPONSE(2),
    USER_NOT_FOUND(3);


    /**
     * Reverse lookup table built from the constants' values and used by enumFor.
     */
    private static ReverseEnumMap<Integer, GlobalRequestStatus> map = new ReverseEnumMap<Integer, GlobalRequestStatus>(GlobalRequestStatus.class);

    private final int value;

    GlobalRequestStatus(int value) {
        this.value = value;
    }

    @Override
    public Integer value() {
        return this.value;
    }

    public static GlobalRequestStatus enumFor(int value) {
        return map.get(value);
    }

}
