// Stand-in for the PakBus library's DataCollectModeRecordNoToNewest (called members only).
package com.campbellsci.pakbus;

public class DataCollectModeRecordNoToNewest extends DataCollectMode {
    private final long recordNo;

    public DataCollectModeRecordNoToNewest(long recordNo) {
        this.recordNo = recordNo;
    }

    byte kind() {
        return RECORD_NO_TO_NEWEST;
    }

    long param() {
        return recordNo;
    }
}
