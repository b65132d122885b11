// Stand-in for the PakBus library's FileControlClient (called members only).
package com.campbellsci.pakbus;

public interface FileControlClient {
    void on_complete(FileControlTran tran, int outcome, int holdOff) throws Exception;
}
