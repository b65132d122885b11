// Stand-in for the PakBus library's GetProgStatsClient (called members only).
package com.campbellsci.pakbus;

public interface GetProgStatsClient {
    void on_complete(GetProgStatsTran tran, int outcome) throws Exception;
}
