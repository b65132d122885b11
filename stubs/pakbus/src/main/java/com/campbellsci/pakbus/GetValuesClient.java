// Stand-in for the PakBus library's GetValuesClient (called members only).
package com.campbellsci.pakbus;

public interface GetValuesClient {
    void on_complete(GetValuesTran tran, int outcome, Record values) throws Exception;
}
