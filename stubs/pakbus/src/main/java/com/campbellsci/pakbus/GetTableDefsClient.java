// Stand-in for the PakBus library's GetTableDefsClient (called members only).
package com.campbellsci.pakbus;

public interface GetTableDefsClient {
    void on_complete(GetTableDefsTran tran, int outcome) throws Exception;
}
