// Stand-in for the PakBus library's ListFilesClient (called members only).
package com.campbellsci.pakbus;

import java.util.List;

public interface ListFilesClient {
    void on_complete(ListFilesTran tran, int outcome, List<FileInfo> files) throws Exception;
}
