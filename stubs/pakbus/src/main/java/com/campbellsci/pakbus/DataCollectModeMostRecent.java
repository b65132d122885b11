// Stand-in for the PakBus library's DataCollectModeMostRecent (called members only).
package com.campbellsci.pakbus;

public class DataCollectModeMostRecent extends DataCollectMode {
    private final int count;

    public DataCollectModeMostRecent(int count) {
        this.count = count;
    }

    byte kind() {
        return MOST_RECENT;
    }

    long param() {
        return count;
    }
}
