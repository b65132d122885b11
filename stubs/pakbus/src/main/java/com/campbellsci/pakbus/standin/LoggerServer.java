/*
 * Stand-in for a Campbell Scientific datalogger reached over PakBus/TCP: a program that serves the
 * framing of com.campbellsci.pakbus.Wire on 127.0.0.1.
 *
 * Start: java -cp pakbus-1.0.0.jar:commons-logging-1.2.jar com.campbellsci.pakbus.standin.LoggerServer <port> <definition file>
 *
 * Definition file: one statement a line; '#' starts a comment line.
 *   address <n>              PakBus address of the logger (default 1); requests to other addresses are unroutable
 *   program <file name>      current program (default none)
 *   holdoff <seconds>        hold-off reported after loading a program (default 2)
 *   table <name> interval=<seconds> [size=<records kept, default 1000>] [backfill=<older records made at start, default 0>]
 *   column <name> <float|int|boolean|string> [array=<n>] <generator>   (belongs to the table above)
 *       generators, evaluated per record (n = record number, t = record time in s, i = array index from 0):
 *         const <value>             the value (a string column takes the rest of the line)
 *         ramp <start> <step>       start + step*n + i
 *         sine <mean> <amp> <period seconds>   mean + amp*sin(2*pi*t/period) + i
 *         walk <start> <step>       random walk, each record moves up to step
 *         text <format>             string columns: String.format(format, n), e.g. OK-%d
 *       int rounds; boolean is true when the integer part is odd (ramp 0 1 toggles); string formats the number.
 *   file <name>              file content follows, up to a line 'endfile'
 * Records are stamped with the logger clock, one per interval aligned to the interval; the clock is
 * the host clock plus an offset that clock set moves. A sent file is kept in memory; file control
 * 13 makes a file the current program ("Compiled OK" when it contains EndProg).
 */
package com.campbellsci.pakbus.standin;

import com.campbellsci.pakbus.ColumnDef;
import com.campbellsci.pakbus.LoggerDate;
import com.campbellsci.pakbus.Record;
import com.campbellsci.pakbus.TableDef;
import com.campbellsci.pakbus.ValueBase;
import com.campbellsci.pakbus.Wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerServer {
    private static final Log LOG = LogFactory.getLog(LoggerServer.class);
    private static final long S = 1000000000L;

    private short address = 1;
    private String program = "";
    private String compileResult = "";
    private int holdOff = 2;
    private long clockOffsetNs;
    private final List<Table> tables = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Long> fileTimes = new HashMap<>();
    private final Random random = new Random();
    private ServerSocket server;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: LoggerServer <port> <definition file>");
            System.exit(2);
        }
        start(Path.of(args[1]), Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

    /** Reads the definition and serves it on 127.0.0.1:port (0 picks a free port). */
    public static LoggerServer start(Path definition, int port) throws IOException {
        LoggerServer s = new LoggerServer(Files.readAllLines(definition));
        s.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(s::accept, "PakBus logger stand-in " + s.address);
        t.setDaemon(true);
        t.start();
        LOG.info("PakBus logger stand-in, address " + s.address + ", listening on 127.0.0.1:" + s.getPort());
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    LoggerServer(List<String> lines) {
        Table table = null;
        for (int l = 0; l < lines.size(); l++) {
            String line = lines.get(l).trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] w = line.split("\\s+");
            switch (w[0]) {
            case "address": address = Short.parseShort(w[1]); break;
            case "program": program = w[1]; break;
            case "holdoff": holdOff = Integer.parseInt(w[1]); break;
            case "table":
                table = new Table(w[1], arg(w, "interval", 60), arg(w, "size", 1000), arg(w, "backfill", 0));
                tables.add(table);
                break;
            case "column":
                if (table == null)
                    throw new IllegalArgumentException("column before table, line " + (l + 1));
                table.cols.add(new Col(table.cols.size() + 1, line, w));
                break;
            case "file":
                StringBuilder b = new StringBuilder();
                while (++l < lines.size() && !lines.get(l).trim().equals("endfile"))
                    b.append(lines.get(l)).append('\n');
                files.put(w[1], b.toString().getBytes(StandardCharsets.UTF_8));
                fileTimes.put(w[1], now());
                break;
            default: throw new IllegalArgumentException("Unknown statement at line " + (l + 1) + ": " + line);
            }
        }
        if (files.containsKey(program))
            compileResult = compile(files.get(program));
        long now = now();
        for (Table t : tables) {
            t.nextTime = Math.floorDiv(now, t.interval) * t.interval - t.backfill * t.interval;
            t.def = t.def();
        }
        advance();
    }

    private static int arg(String[] w, String key, int dflt) {
        for (String s : w)
            if (s.startsWith(key + "="))
                return Integer.parseInt(s.substring(key.length() + 1));
        return dflt;
    }

    /**
     * The check is only whether the text contains EndProg, in any letter case, while a real
     * datalogger compiles the whole CRBasic program and reports the errors it finds.
     */
    private static String compile(byte[] content) {
        return new String(content, StandardCharsets.UTF_8).toLowerCase().contains("endprog") ? "Compiled OK"
                : "Compile failed: EndProg missing";
    }

    private long now() {
        return System.currentTimeMillis() * 1000000L + clockOffsetNs;
    }

    /** Makes the records that fell due on the logger clock. */
    private void advance() {
        long now = now();
        for (Table t : tables) {
            long behind = (now - t.nextTime) / t.interval;
            if (behind > t.size)
                t.nextTime += (behind - t.size + 1) * t.interval;
            for (; t.nextTime <= now; t.nextTime += t.interval) {
                t.recs.add(t.make(t.nextNo++, t.nextTime));
                if (t.recs.size() > t.size)
                    t.recs.removeFirst();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "PakBus logger stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed())
                    LOG.error(e.getMessage(), e);
            }
        }
    }

    private void serve(Socket c) {
        Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true)
                handle(Wire.read_frame(in), out, uploads);
        } catch (EOFException e) {
            // client went away
        } catch (IOException e) {
            LOG.debug("Connection ended: " + e.getMessage());
        }
    }

    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    private static void reply(OutputStream out, short dst, short src, short tran, byte type, int status, Body body)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = Wire.header(buf, dst, src, tran, type);
        o.writeByte(status);
        if (body != null)
            body.write(o);
        o.flush();
        Wire.write_frame(out, buf.toByteArray());
    }

    private synchronized void handle(byte[] frame, OutputStream out, Map<String, ByteArrayOutputStream> uploads)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        short dst = in.readShort(), src = in.readShort(), tran = in.readShort();
        byte type = in.readByte();
        int status = Wire.OK;
        Body body = null;
        advance();
        if (dst != address) {
            status = Wire.UNROUTABLE;
        } else if (type == Wire.TABLE_DEFS) {
            body = o -> {
                o.writeShort(tables.size());
                for (Table t : tables)
                    Wire.write_table(o, t.def);
            };
        } else if (type == Wire.GET_VALUES) {
            Table t = table(in.readUTF());
            String field = in.readUTF();
            int swath = Math.max(1, in.readShort()), want = in.readInt();
            Col col = t == null ? null : t.col(field);
            Record last = t == null ? null : t.recs.peekLast();
            int n = col == null ? 0 : col.type == ValueBase.STRING ? 1 : want == ValueBase.STRING ? Math.min(swath, col.array) : swath;
            if (col == null || last == null || n > col.array) {
                status = Wire.INVALID;
            } else {
                int at = last.find_column_index(field);
                List<ValueBase> values = new ArrayList<>();
                for (int i = 0; i < n && status == Wire.OK; i++) {
                    ValueBase v = convert(last.get_value(at + i), want);
                    if (v != null && v.get_data_type() == ValueBase.STRING && col.type == ValueBase.STRING && v.format().length() > swath)
                        v = new ValueBase(ValueBase.STRING, field, v.format().substring(0, swath));
                    if (v == null)
                        status = Wire.CONVERSION;
                    values.add(v);
                }
                TableDef def = new TableDef(t.def.name, List.of(new ColumnDef(field, col.no, (byte) want, n)));
                Record r = new Record(def, last.get_record_no(), last.get_time_stamp(), values);
                body = o -> {
                    Wire.write_table(o, def);
                    Wire.write_record(o, r);
                };
            }
        } else if (type == Wire.COLLECT) {
            Table t = table(in.readUTF());
            byte mode = in.readByte();
            long param = in.readLong();
            if (t == null || mode < 1 || mode > 2) {
                status = t == null ? Wire.INVALID : Wire.UNSUPPORTED;
            } else {
                List<Record> recs = new ArrayList<>();
                for (Record r : t.recs)
                    if (mode == 2 ? r.get_record_no() >= param : true)
                        recs.add(r);
                if (mode == 1)
                    recs = recs.subList(Math.max(0, recs.size() - (int) Math.max(0, param)), recs.size());
                int from = 0;
                do {
                    List<Record> batch = recs.subList(from, Math.min(recs.size(), from + 100));
                    boolean more = (from += 100) < recs.size();
                    reply(out, src, dst, tran, type, Wire.OK, o -> {
                        o.writeBoolean(more);
                        Wire.write_table(o, t.def);
                        o.writeInt(batch.size());
                        for (Record r : batch)
                            Wire.write_record(o, r);
                    });
                } while (from < recs.size());
                return;
            }
        } else if (type == Wire.CLOCK) {
            long adjust = in.readLong();
            clockOffsetNs += adjust;
            if (adjust != 0)
                LOG.info("Clock moved by " + adjust / 1000000 + " ms");
            long time = now();
            body = o -> {
                o.writeBoolean(adjust != 0);
                o.writeLong(time);
            };
        } else if (type == Wire.LIST_FILES) {
            body = o -> {
                o.writeInt(files.size());
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    o.writeUTF(f.getKey());
                    o.writeLong(f.getValue().length);
                    o.writeLong(fileTimes.get(f.getKey()));
                    o.writeBoolean(f.getKey().equals(program));
                }
            };
        } else if (type == Wire.GET_FILE) {
            byte[] content = files.get(in.readUTF());
            if (content == null) {
                status = Wire.INVALID;
            } else {
                int from = 0;
                do {
                    byte[] part = Arrays.copyOfRange(content, from, Math.min(content.length, from + 4096));
                    boolean more = (from += 4096) < content.length;
                    reply(out, src, dst, tran, type, Wire.OK, o -> {
                        o.writeBoolean(more);
                        o.write(part);
                    });
                } while (from < content.length);
                return;
            }
        } else if (type == Wire.SEND_FILE) {
            String name = in.readUTF();
            int offset = in.readInt();
            boolean last = in.readBoolean();
            byte[] part = new byte[in.readInt()];
            in.readFully(part);
            if (offset == 0)
                uploads.put(name, new ByteArrayOutputStream());
            ByteArrayOutputStream buf = uploads.get(name);
            if (buf == null || buf.size() != offset) {
                status = Wire.INVALID;
            } else {
                buf.write(part);
                if (last) {
                    files.put(name, uploads.remove(name).toByteArray());
                    fileTimes.put(name, now());
                    LOG.info("Stored file " + name + " (" + files.get(name).length + " bytes)");
                }
            }
        } else if (type == Wire.FILE_CONTROL) {
            int command = in.readInt();
            String name = in.readUTF();
            if (command != 13) {
                status = Wire.UNSUPPORTED;
            } else if (!files.containsKey(name)) {
                status = Wire.INVALID;
            } else {
                program = name;
                compileResult = compile(files.get(name));
                LOG.info("Program " + name + " loaded: " + compileResult);
                body = o -> o.writeShort(holdOff);
            }
        } else if (type == Wire.PROG_STATS) {
            String p = program, c = compileResult;
            body = o -> {
                o.writeUTF(p);
                o.writeUTF(c);
            };
        } else {
            status = Wire.UNSUPPORTED;
        }
        reply(out, src, dst, tran, type, status, status == Wire.OK ? body : null);
    }

    private Table table(String name) {
        for (Table t : tables)
            if (t.name.equals(name))
                return t;
        return null;
    }

    /** The value as the requested PakBus type, or null when it does not convert. */
    private static ValueBase convert(ValueBase v, int type) {
        if (type == v.get_data_type())
            return v;
        double d = v.to_double();
        boolean number = !Double.isNaN(d) || v.get_data_type() != ValueBase.STRING;
        switch (type) {
        case ValueBase.FLOAT: return number ? new ValueBase(type, v.get_name(), d) : null;
        case ValueBase.INT: return number ? new ValueBase(type, v.get_name(), (int) Math.round(d)) : null;
        case ValueBase.BOOL: return number ? new ValueBase(type, v.get_name(), d != 0) : null;
        case ValueBase.STRING: return new ValueBase(type, v.get_name(), v.format());
        default: return null;
        }
    }

    private class Table {
        final String name;
        final long interval;
        final int size;
        final int backfill;
        final List<Col> cols = new ArrayList<>();
        final ArrayDeque<Record> recs = new ArrayDeque<>();
        TableDef def;
        long nextNo = 1;
        long nextTime;

        Table(String name, int intervalSeconds, int size, int backfill) {
            this.name = name;
            this.interval = Math.max(1, intervalSeconds) * S;
            this.size = Math.max(1, size);
            this.backfill = Math.min(backfill, this.size - 1);
        }

        TableDef def() {
            List<ColumnDef> list = new ArrayList<>();
            for (Col c : cols)
                list.add(new ColumnDef(c.name, c.no, (byte) c.type, c.array));
            return new TableDef(name, list);
        }

        Col col(String name) {
            for (Col c : cols)
                if (c.name.equals(name))
                    return c;
            return null;
        }

        Record make(long no, long time) {
            List<ValueBase> values = new ArrayList<>();
            for (Col c : cols)
                for (int i = 0; i < c.array; i++)
                    values.add(c.value(i, no, (double) time / S));
            return new Record(def, no, new LoggerDate(time), values);
        }
    }

    private class Col {
        final int no;
        final String name;
        final int type;
        final int array;
        final String gen;
        final double[] p = new double[3];
        final String text;
        final double[] walk;

        Col(int no, String line, String[] w) {
            this.no = no;
            this.name = w[1];
            this.type = switch (w[2]) {
            case "float" -> ValueBase.FLOAT;
            case "int" -> ValueBase.INT;
            case "boolean" -> ValueBase.BOOL;
            case "string" -> ValueBase.STRING;
            default -> throw new IllegalArgumentException("Unknown column type " + w[2]);
            };
            int g = 3;
            int a = 1;
            if (w.length > g && w[g].startsWith("array=")) {
                a = Integer.parseInt(w[g].substring(6));
                g++;
            }
            this.array = type == ValueBase.STRING ? 1 : Math.max(1, a);
            if (w.length <= g)
                throw new IllegalArgumentException("Column " + name + " has no generator");
            this.gen = w[g];
            String[] parts = line.split("\\s+", g + 2);
            this.text = parts.length > g + 1 ? parts[g + 1] : "";
            if (!List.of("const", "ramp", "sine", "walk", "text").contains(gen) || gen.equals("text") && type != ValueBase.STRING)
                throw new IllegalArgumentException("Bad generator for column " + name + ": " + gen);
            for (int i = 0; i < 3 && g + 1 + i < w.length && !gen.equals("text"); i++)
                if (!(gen.equals("const") && type == ValueBase.STRING))
                    p[i] = Double.parseDouble(w[g + 1 + i]);
            this.walk = new double[array];
            Arrays.fill(walk, p[0]);
        }

        ValueBase value(int i, long n, double t) {
            if (type == ValueBase.STRING && (gen.equals("text") || gen.equals("const")))
                return new ValueBase(type, name, gen.equals("text") ? String.format(text, n) : text);
            double v = switch (gen) {
            case "const" -> p[0];
            case "ramp" -> p[0] + p[1] * n + i;
            case "sine" -> p[0] + p[1] * Math.sin(2 * Math.PI * t / p[2]) + i;
            default -> walk[i] += (random.nextDouble() * 2 - 1) * p[1];
            };
            switch (type) {
            case ValueBase.INT: return new ValueBase(type, name, (int) Math.round(v));
            case ValueBase.BOOL: return new ValueBase(type, name, Math.floorMod((long) Math.floor(v), 2) == 1);
            case ValueBase.STRING: return new ValueBase(type, name, String.valueOf(v));
            default: return new ValueBase(type, name, v);
            }
        }
    }
}
