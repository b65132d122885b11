// Stand-in for the PakBus library's data collection modes (base of the two called modes).
package com.campbellsci.pakbus;

public abstract class DataCollectMode {
    static final byte MOST_RECENT = 1, RECORD_NO_TO_NEWEST = 2;

    abstract byte kind();

    abstract long param();
}
