// Stand-in for the PakBus library's DataCollectClient (called members only).
package com.campbellsci.pakbus;

import java.util.List;

public interface DataCollectClient {
    /** Returns true to go on collecting. */
    boolean on_records(DataCollectTran tran, List<Record> records);

    void on_complete(DataCollectTran tran, int outcome) throws Exception;
}
