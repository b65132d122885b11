package org.projecthaystack;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Stand-in for the Haystack toolkit's HGrid (called members only): meta, column names and rows; written as Zinc. */
public class HGrid {
    public static final HGrid EMPTY = new HGrid(HDict.EMPTY, List.of(), List.of());

    private final HDict meta;
    private final List<String> cols;
    private final List<HRow> rows = new ArrayList<>();

    public HGrid(HDict meta, List<String> cols, List<? extends HDict> rows) {
        this.meta = meta;
        this.cols = List.copyOf(cols);
        for (HDict d : rows)
            this.rows.add(d instanceof HRow ? (HRow) d : new HRow(d.map));
    }

    /** Columns are every tag of the rows, in order of appearance. */
    public static HGrid make(HDict meta, List<? extends HDict> rows) {
        LinkedHashSet<String> cols = new LinkedHashSet<>();
        for (HDict d : rows)
            cols.addAll(d.map.keySet());
        return new HGrid(meta, new ArrayList<>(cols), rows);
    }

    public static HGrid err(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        HDict meta = new HDictBuilder().add("err", HMarker.VAL).add("dis", String.valueOf(e.getMessage()))
                .add("errTrace", trace.toString()).toDict();
        return new HGrid(meta, List.of(), List.of());
    }

    public HDict meta() {
        return meta;
    }

    public boolean isErr() {
        return meta.has("err");
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int numRows() {
        return rows.size();
    }

    public HRow row(int i) {
        return rows.get(i);
    }

    public List<String> cols() {
        return cols;
    }

    public List<HRow> rows() {
        return rows;
    }

    public String toZinc() {
        StringBuilder sb = new StringBuilder("ver:\"3.0\"");
        if (!meta.isEmpty())
            sb.append(' ').append(meta.toZinc());
        sb.append('\n').append(cols.isEmpty() ? "empty" : String.join(",", cols)).append('\n');
        for (HRow r : rows) {
            for (int i = 0; i < cols.size(); i++) {
                HVal v = r.get(cols.get(i));
                sb.append(i > 0 ? "," : "").append(v == null ? "" : v.toZinc());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toZinc();
    }
}
