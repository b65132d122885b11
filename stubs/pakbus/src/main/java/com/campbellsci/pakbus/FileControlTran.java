// Stand-in for the PakBus library's FileControlTran (called members only). Outcome 1 = ok, then CODES_OK1.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Command 13 makes the file the logger's current program; the answer carries a hold-off in seconds. */
public class FileControlTran extends Transaction {
    private final FileControlClient client;
    private final int command;
    private final String fileName;
    private int holdOff;

    public FileControlTran(FileControlClient client, int command, String fileName) {
        this.client = client;
        this.command = command;
        this.fileName = fileName;
    }

    byte type() {
        return Wire.FILE_CONTROL;
    }

    void write_request(DataOutputStream out) throws IOException {
        out.writeInt(command);
        out.writeUTF(fileName);
    }

    void on_response(DataInputStream in) throws Exception {
        holdOff = in.readShort();
        complete(1);
    }

    int[] codes() {
        return CODES_OK1;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome, holdOff);
    }
}
