// Stand-in for the PakBus library's ListFilesTran (called members only). Outcome 1 = ok, then CODES_OK1.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ListFilesTran extends Transaction {
    private final ListFilesClient client;
    private final List<FileInfo> files = new ArrayList<>();

    public ListFilesTran(ListFilesClient client) {
        this.client = client;
    }

    byte type() {
        return Wire.LIST_FILES;
    }

    void write_request(DataOutputStream out) {
    }

    void on_response(DataInputStream in) throws Exception {
        // This stub reads the directory as a counted list, whereas PakBus reads the logger's .DIR
        // file.
        for (int n = in.readInt(), i = 0; i < n; i++)
            files.add(new FileInfo(in.readUTF(), in.readLong(), new LoggerDate(in.readLong()), in.readBoolean()));
        complete(1);
    }

    int[] codes() {
        return CODES_OK1;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome, outcome == 1 ? files : null);
    }
}
