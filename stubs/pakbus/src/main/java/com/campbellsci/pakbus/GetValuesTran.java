// Stand-in for the PakBus library's GetValuesTran (called members only). Outcome 1 = ok, then CODES_OK1.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Reads swath values of a field of the table's newest record, converted to the given PakBus type. */
public class GetValuesTran extends Transaction {
    private final GetValuesClient client;
    private final String table;
    private final String field;
    private final short swath;
    private final int pakbusType;
    private Record record;

    public GetValuesTran(GetValuesClient client, String table, String field, short swath, int pakbusType) {
        this.client = client;
        this.table = table;
        this.field = field;
        this.swath = swath;
        this.pakbusType = pakbusType;
    }

    byte type() {
        return Wire.GET_VALUES;
    }

    void write_request(DataOutputStream out) throws IOException {
        out.writeUTF(table);
        out.writeUTF(field);
        out.writeShort(swath);
        out.writeInt(pakbusType);
    }

    /** The reply is a one-column table definition and one record. */
    void on_response(DataInputStream in) throws Exception {
        record = Wire.read_record(in, Wire.read_table(in));
        complete(1);
    }

    int[] codes() {
        return CODES_OK1;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome, record);
    }
}
