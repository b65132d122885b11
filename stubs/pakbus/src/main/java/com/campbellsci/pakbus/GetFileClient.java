// Stand-in for the PakBus library's GetFileClient (called members only).
package com.campbellsci.pakbus;

public interface GetFileClient {
    /** Fragments come in order; returns true to go on. */
    boolean on_fragment(GetFileTran tran, byte[] fragment) throws Exception;

    void on_complete(GetFileTran tran, int outcome) throws Exception;
}
