/*
 * Holds records keyed by id in load order, along with each record's history, a 17-slot priority
 * array per record and the open watches; the maps and the version counter change only under the
 * instance's monitor. Each pointWrite or hisWrite rebuilds the record with a new curVal and
 * curStatus and stamps it in changed with the next value of the shared version counter. A watch
 * keeps the version seen at its last sub or poll, so pollChanges reports only the watched records
 * stamped later. A watch lapses when its lease passes without use, and this is checked when the
 * watch is looked up.
 */
package org.projecthaystack.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.projecthaystack.HDateTimeRange;
import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HUri;
import org.projecthaystack.HVal;
import org.projecthaystack.HWatch;
import org.projecthaystack.io.HZincReader;
import org.projecthaystack.server.HOp;
import org.projecthaystack.server.HServer;
import org.projecthaystack.server.HStdOps;

/**
 * The records of the Haystack server stand-in program (stands in for an outside Haystack server's
 * database). Records come from a text file: one record per line as Zinc tags separated by spaces
 * (name for a marker, name:value), e.g. {@code id:@temp1 dis:"Temp" point kind:"Number" curVal:21.5°C curStatus:"ok"};
 * blank lines and lines starting with # are skipped; each record needs an id ref. pointWrite (priority
 * levels 1-17, the highest set level wins) and hisWrite (the latest item) set curVal and curStatus "ok",
 * which the next watch poll reports. History lives in memory.
 */
public class RecordDatabase extends HServer {
    private static final HOp[] OPS = { HStdOps.about, HStdOps.ops, HStdOps.formats, HStdOps.read, HStdOps.watchSub,
            HStdOps.watchUnsub, HStdOps.watchPoll, HStdOps.pointWrite, HStdOps.hisRead, HStdOps.hisWrite };

    private final Map<HRef, HDict> recs = new LinkedHashMap<>();
    private final Map<HRef, Long> changed = new HashMap<>();
    private final Map<HRef, List<HHisItem>> his = new HashMap<>();
    private final Map<HRef, HDict[]> writes = new HashMap<>();
    private final Map<String, Watch> watches = new HashMap<>();
    private long version;
    private int watchCount;

    public RecordDatabase(List<HDict> records) {
        for (HDict r : records)
            recs.put((HRef) r.get("id", true), r);
    }

    public static List<HDict> load(Path file) throws IOException {
        List<HDict> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            HZincReader r = new HZincReader(line);
            HDict rec = r.readTags();
            if (!r.atEnd() || !(rec.get("id") instanceof HRef))
                throw new IOException("Bad record line: " + line);
            out.add(rec);
        }
        return out;
    }

    @Override
    public HOp[] ops() {
        return OPS;
    }

    @Override
    protected HDict onAbout() {
        return new HDictBuilder().add("serverName", "Haystack stand-in").add("vendorName", "stand-in")
                .add("productName", "Haystack stand-in server").add("productVersion", "1.0.0").toDict();
    }

    @Override
    protected synchronized Iterator<HDict> iterator() {
        return new ArrayList<>(recs.values()).iterator();
    }

    @Override
    protected synchronized HDict onReadById(HRef id) {
        return recs.get(id);
    }

    @Override
    protected HGrid onNav(String navId) {
        // nav, navReadByUri and invokeAction are not served here: OPS lists neither nav nor
        // invokeAction, and these hooks throw.
        throw new UnsupportedOperationException("nav");
    }

    @Override
    protected HDict onNavReadByUri(HUri uri) {
        throw new UnsupportedOperationException("nav");
    }

    @Override
    protected synchronized HWatch onWatchOpen(String dis, HNum lease) {
        Watch w = new Watch("w" + (++watchCount), lease == null ? HNum.make(60, "s") : lease);
        watches.put(w.id, w);
        return w;
    }

    @Override
    protected synchronized HWatch[] onWatches() {
        return watches.values().toArray(new HWatch[0]);
    }

    /** Null when unknown or when its lease ran out since it was last used. */
    @Override
    protected synchronized HWatch onWatch(String id) {
        Watch w = watches.get(id);
        // An expired watch is removed only when it is looked up. For example, a 60 s lease last
        // used at time t and looked up at t+61 s gives null, while its entry in watches stays in
        // place until that lookup.
        if (w != null && System.currentTimeMillis() - w.used > w.leaseMillis()) {
            watches.remove(id);
            return null;
        }
        return w;
    }

    @Override
    protected synchronized HGrid onPointWriteArray(HDict rec) {
        HDict[] levels = writes.getOrDefault(rec.get("id"), new HDict[17]);
        List<HDict> rows = new ArrayList<>();
        for (int i = 0; i < 17; i++)
            rows.add(new HDictBuilder().add("level", i + 1).add("levelDis", "" + (i + 1))
                    .add(levels[i] == null ? HDict.EMPTY : levels[i]).toDict());
        return new HGrid(HDict.EMPTY, List.of("level", "levelDis", "val", "who"), rows);
    }

    @Override
    protected synchronized void onPointWrite(HDict rec, int level, HVal val, String who, HNum dur, HDict opts) {
        if (level < 1 || level > 17)
            throw new IllegalArgumentException("Invalid level " + level);
        HRef id = (HRef) rec.get("id");
        HDict[] levels = writes.computeIfAbsent(id, k -> new HDict[17]);
        levels[level - 1] = val == null ? null : new HDictBuilder().add("val", val).add("who", who).toDict();
        for (HDict w : levels)
            if (w != null) {
                setCurVal(id, w.get("val"));
                return;
            }
    }

    @Override
    protected synchronized HHisItem[] onHisRead(HDict rec, HDateTimeRange range) {
        List<HHisItem> out = new ArrayList<>();
        for (HHisItem item : his.getOrDefault(rec.get("id"), List.of()))
            if (range.contains(item.ts))
                out.add(item);
        return out.toArray(new HHisItem[0]);
    }

    @Override
    protected synchronized void onHisWrite(HDict rec, HHisItem[] items) {
        HRef id = (HRef) rec.get("id");
        List<HHisItem> list = his.computeIfAbsent(id, k -> new ArrayList<>());
        for (HHisItem item : items)
            list.add(item);
        list.sort(Comparator.comparingLong(i -> i.ts.millis()));
        if (items.length > 0)
            setCurVal(id, list.get(list.size() - 1).val);
    }

    @Override
    protected HGrid onInvokeAction(HDict rec, String action, HDict args) {
        throw new UnsupportedOperationException("invokeAction");
    }

    private void setCurVal(HRef id, HVal val) {
        recs.put(id, new HDictBuilder().add(recs.get(id)).add("curVal", val).add("curStatus", "ok").toDict());
        changed.put(id, ++version);
    }

    private HGrid rows(Set<HRef> ids, long since) {
        List<HDict> rows = new ArrayList<>();
        for (HRef id : ids)
            if (changed.getOrDefault(id, 0L) > since)
                rows.add(recs.getOrDefault(id, HDict.EMPTY));
        return HGrid.make(HDict.EMPTY, rows);
    }

    private class Watch extends HWatch {
        final String id;
        final HNum lease;
        final Set<HRef> ids = new LinkedHashSet<>();
        long polled;
        long used = System.currentTimeMillis();
        boolean open = true;

        Watch(String id, HNum lease) {
            this.id = id;
            this.lease = lease;
        }

        long leaseMillis() {
            String u = lease.unit == null ? "ms" : lease.unit;
            return (long) (lease.val * (u.equals("ms") ? 1 : u.startsWith("s") ? 1000 : u.equals("min") ? 60000 : 3600000));
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public HNum lease() {
            return lease;
        }

        @Override
        public HGrid sub(HRef[] refs) {
            synchronized (RecordDatabase.this) {
                used = System.currentTimeMillis();
                polled = version;
                Set<HRef> added = new LinkedHashSet<>(List.of(refs));
                ids.addAll(added);
                return rows(added, -1);
            }
        }

        @Override
        public void unsub(HRef[] refs) {
            synchronized (RecordDatabase.this) {
                ids.removeAll(List.of(refs));
            }
        }

        @Override
        public HGrid pollChanges() {
            return poll(polled);
        }

        @Override
        public HGrid pollRefresh() {
            return poll(-1);
        }

        private HGrid poll(long since) {
            synchronized (RecordDatabase.this) {
                used = System.currentTimeMillis();
                polled = version;
                return rows(ids, since);
            }
        }

        @Override
        public void close() {
            synchronized (RecordDatabase.this) {
                open = false;
                watches.remove(id);
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
