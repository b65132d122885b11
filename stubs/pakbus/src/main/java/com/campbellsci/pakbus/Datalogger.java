// Stand-in for the PakBus library's Datalogger (called members only).
package com.campbellsci.pakbus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Datalogger {
    final short address;
    final short neighbour;
    Network network;
    int roundTripTime = 5000;
    private List<TableDef> tables = new ArrayList<>();
    private Packet rawTableDefs;
    String programName;
    String compileResult;

    /** A neighbour of 0 means the logger is reached directly. */
    public Datalogger(short address, short neighbourAddress) {
        this.address = address;
        this.neighbour = neighbourAddress;
    }

    public void set_round_trip_time(int ms) {
        this.roundTripTime = ms;
    }

    public void add_transaction(Transaction tran) throws Exception {
        if (network == null)
            throw new Exception("Datalogger " + address + " is not added to a network");
        tran.logger = this;
        network.queue(tran);
    }

    public synchronized int get_tables_count() {
        return tables.size();
    }

    /** Tables are numbered from 1. */
    public synchronized TableDef get_table(int no) {
        return tables.get(no - 1);
    }

    synchronized TableDef find_table(String name) {
        for (TableDef t : tables)
            if (t.name.equals(name))
                return t;
        return null;
    }

    public synchronized Packet get_raw_table_defs() {
        return rawTableDefs;
    }

    public synchronized void set_raw_table_defs(Packet raw) {
        try {
            // This stub reads the bytes as a two-byte table count followed by Wire's table layout,
            // not as the logger's .TDF table definitions file.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw.bytes));
            List<TableDef> list = new ArrayList<>();
            for (int n = in.readShort(), i = 0; i < n; i++)
                list.add(Wire.read_table(in));
            tables = list;
            rawTableDefs = raw;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad table definitions", e);
        }
    }

    public String get_program_name() {
        return programName;
    }

    public String get_compile_result() {
        return compileResult;
    }
}
