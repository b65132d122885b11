// Stand-in for the PakBus wire protocol: the simple framing shared by Network and the datalogger stand-in (internal).
package com.campbellsci.pakbus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame is a 4-byte length and a payload. The payload starts with short destination, short
 * source, short transaction number and byte message type. A reply repeats number and type, then
 * a status byte (OK or a failure kind) and the type's body.
 */
public final class Wire {
    public static final byte TABLE_DEFS = 1, GET_VALUES = 2, COLLECT = 3, CLOCK = 4, LIST_FILES = 5,
            GET_FILE = 6, SEND_FILE = 7, FILE_CONTROL = 8, PROG_STATS = 9;
    public static final int OK = 0, LINK = 1, TIMEOUT = 2, UNROUTABLE = 3, COMM = 4, UNSUPPORTED = 5,
            INVALID = 6, CONVERSION = 7, ABORTED = 8;
    public static final int MAX_FRAME = 16 * 1024 * 1024;

    private Wire() {
    }

    /**
     * Each frame here is just a 4-byte length followed by the payload, while real PakBus links
     * mark packet boundaries with 0xBD bytes and end each packet with a signature nullifier.
     */
    public static void write_frame(OutputStream out, byte[] payload) throws IOException {
        synchronized (out) {
            DataOutputStream o = new DataOutputStream(out);
            o.writeInt(payload.length);
            o.write(payload);
            o.flush();
        }
    }

    public static byte[] read_frame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > MAX_FRAME)
            throw new IOException("Bad frame length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    public static DataOutputStream header(ByteArrayOutputStream buf, short dst, short src, short tranNo, byte type)
            throws IOException {
        DataOutputStream o = new DataOutputStream(buf);
        o.writeShort(dst);
        o.writeShort(src);
        o.writeShort(tranNo);
        o.writeByte(type);
        return o;
    }

    public static void write_value(DataOutputStream o, ValueBase v) throws IOException {
        o.writeByte(v.get_data_type());
        switch (v.get_data_type()) {
        case ValueBase.FLOAT: o.writeDouble(v.to_double()); break;
        case ValueBase.INT: o.writeInt(v.to_int()); break;
        case ValueBase.BOOL: o.writeBoolean(v.to_int() != 0); break;
        default: o.writeUTF(v.format()); break;
        }
    }

    public static ValueBase read_value(DataInputStream in, String name) throws IOException {
        int type = in.readByte();
        switch (type) {
        case ValueBase.FLOAT: return new ValueBase(type, name, in.readDouble());
        case ValueBase.INT: return new ValueBase(type, name, in.readInt());
        case ValueBase.BOOL: return new ValueBase(type, name, in.readBoolean());
        default: return new ValueBase(ValueBase.STRING, name, in.readUTF());
        }
    }

    public static void write_table(DataOutputStream o, TableDef t) throws IOException {
        o.writeUTF(t.name);
        o.writeShort(t.columns.size());
        for (ColumnDef c : t.columns) {
            o.writeUTF(c.name);
            o.writeShort(c.column_no);
            o.writeByte(c.data_type);
            o.writeInt(c.dims.array_size());
        }
    }

    public static TableDef read_table(DataInputStream in) throws IOException {
        String name = in.readUTF();
        int n = in.readShort();
        List<ColumnDef> cols = new ArrayList<>();
        for (int i = 0; i < n; i++)
            cols.add(new ColumnDef(in.readUTF(), in.readShort(), in.readByte(), in.readInt()));
        return new TableDef(name, cols);
    }

    /** Record layout inside replies: record number, time in ns since 1970, then every value. */
    public static void write_record(DataOutputStream o, Record r) throws IOException {
        o.writeLong(r.get_record_no());
        o.writeLong(r.get_time_stamp().nsec);
        for (ValueBase v : r.get_values())
            write_value(o, v);
    }

    public static Record read_record(DataInputStream in, TableDef t) throws IOException {
        long no = in.readLong();
        LoggerDate time = new LoggerDate(in.readLong());
        List<ValueBase> values = new ArrayList<>();
        for (ColumnDef c : t.columns)
            for (int i = 0; i < c.get_values_count(); i++)
                values.add(read_value(in, c.name));
        return new Record(t, no, time, values);
    }
}
