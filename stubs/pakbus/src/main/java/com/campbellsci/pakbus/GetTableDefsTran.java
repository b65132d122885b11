// Stand-in for the PakBus library's GetTableDefsTran (called members only). Outcome 0 = ok, then CODES_OK0.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GetTableDefsTran extends Transaction {
    private final GetTableDefsClient client;

    public GetTableDefsTran(GetTableDefsClient client) {
        this.client = client;
    }

    byte type() {
        return Wire.TABLE_DEFS;
    }

    void write_request(DataOutputStream out) {
    }

    void on_response(DataInputStream in) throws Exception {
        // This stub gets every definition in one reply, whereas PakBus uploads the .TDF file in
        // pieces.
        logger.set_raw_table_defs(new Packet(in.readAllBytes()));
        complete(0);
    }

    int[] codes() {
        return CODES_OK0;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}
