// Stand-in for the PakBus library's DataCollectTran (called members only). Outcome 0 = ok, then CODES_OK0 (8 = aborted by the client).
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The logger answers with batches of records, each carrying the table definition and a more flag. */
public class DataCollectTran extends Transaction {
    private final String table;
    private final DataCollectClient client;
    private final DataCollectMode mode;

    public DataCollectTran(String table, DataCollectClient client, DataCollectMode mode) {
        this.table = table;
        this.client = client;
        this.mode = mode;
    }

    public String get_table_name() {
        return table;
    }

    byte type() {
        return Wire.COLLECT;
    }

    void write_request(DataOutputStream out) throws IOException {
        out.writeUTF(table);
        out.writeByte(mode.kind());
        out.writeLong(mode.param());
    }

    void on_response(DataInputStream in) throws Exception {
        boolean more = in.readBoolean();
        TableDef def = Wire.read_table(in);
        List<Record> records = new ArrayList<>();
        for (int n = in.readInt(), i = 0; i < n; i++)
            records.add(Wire.read_record(in, def));
        if (!records.isEmpty() && !client.on_records(this, records))
            fail(Wire.ABORTED);
        else if (!more)
            complete(0);
    }

    int[] codes() {
        return CODES_OK0;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}
