// Stand-in for the PakBus library's ClockSetClient (called members only).
package com.campbellsci.pakbus;

public interface ClockSetClient {
    void on_complete(ClockSetTran tran, int outcome) throws Exception;
}
