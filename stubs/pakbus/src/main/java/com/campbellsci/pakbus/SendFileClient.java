// Stand-in for the PakBus library's SendFileClient (called members only).
package com.campbellsci.pakbus;

public interface SendFileClient {
    /** Returns true to go on sending. */
    boolean on_progress(SendFileTran tran, int totalSize, int sent);

    void on_complete(SendFileTran tran, int outcome) throws Exception;
}
