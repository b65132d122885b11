package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

// Stand-in for the BACnet library's ResultFlags (called members only): first item, last item and more items flags of
// a range read.
public class ResultFlags extends BitString {
    public ResultFlags(boolean firstItem, boolean lastItem, boolean moreItems) {
        super(new boolean[] { firstItem, lastItem, moreItems });
    }

    public boolean isFirstItem() {
        return getArrayValue(0);
    }

    public boolean isLastItem() {
        return getArrayValue(1);
    }

    public boolean isMoreItems() {
        return getArrayValue(2);
    }
}
