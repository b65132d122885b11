/*
 * Defines each standard op as an HOp whose body reads the request grid, calls the server's on*
 * hooks and shapes the reply grid. An unknown record or watch raises IllegalArgumentException,
 * which HOp.onService turns into an error grid.
 */
package org.projecthaystack.server;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.projecthaystack.HDateTime;
import org.projecthaystack.HDateTimeRange;
import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HMarker;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HRow;
import org.projecthaystack.HVal;
import org.projecthaystack.HWatch;
import org.projecthaystack.io.HZincReader;

/** Stand-in for the Haystack toolkit's HStdOps (called members only): the standard ops. */
public class HStdOps {
    public static final HOp about = new HOp("about", (db, req) -> grid(HDict.EMPTY, db.onAbout()));

    public static final HOp ops = new HOp("ops", (db, req) -> {
        List<HDict> rows = new ArrayList<>();
        for (HOp op : db.ops())
            rows.add(new HDictBuilder().add("name", op.name()).toDict());
        return HGrid.make(HDict.EMPTY, rows);
    });

    /**
     * Zinc is advertised as the only format for both receiving and sending, unlike the toolkit,
     * which also lists its other grid formats.
     */
    public static final HOp formats = new HOp("formats", (db, req) -> grid(HDict.EMPTY,
            new HDictBuilder().add("mime", "text/zinc").add("receive", HMarker.VAL).add("send", HMarker.VAL).toDict()));

    /** By filter (a "filter" column, optional "limit") or by the ids of the rows. */
    public static final HOp read = new HOp("read", (db, req) -> {
        List<HDict> out = new ArrayList<>();
        if (req.cols().contains("filter")) {
            HRow r = req.row(0);
            Predicate<HDict> filter = HFilter.parse(r.getStr("filter"), ref -> {
                try {
                    return db.onReadById(ref);
                } catch (Exception e) {
                    return null;
                }
            });
            HVal limit = r.get("limit");
            int max = limit instanceof HNum ? (int) ((HNum) limit).val : Integer.MAX_VALUE;
            for (Iterator<HDict> it = db.iterator(); it.hasNext() && out.size() < max;) {
                HDict d = it.next();
                if (filter.test(d))
                    out.add(d);
            }
        } else {
            for (HRow r : req.rows()) {
                HDict d = db.onReadById((HRef) r.get("id", true));
                out.add(d == null ? HDict.EMPTY : d);
            }
        }
        return HGrid.make(HDict.EMPTY, out);
    });

    public static final HOp nav = new HOp("nav", (db, req) -> db.onNav(req.isEmpty() ? null : req.row(0).getStr("navId")));

    /** Opens a watch (watchDis, lease) or adds to one (watchId); replies with the rows and the watch's id and lease. */
    public static final HOp watchSub = new HOp("watchSub", (db, req) -> {
        String id = req.meta().getStr("watchId");
        HWatch w = id != null ? watch(db, id) : db.onWatchOpen(req.meta().getStr("watchDis"), (HNum) req.meta().get("lease"));
        HGrid g = w.sub(ids(req));
        return new HGrid(new HDictBuilder().add("watchId", w.id()).add("lease", w.lease()).toDict(), g.cols(), g.rows());
    });

    /** Closes the watch (close marker, or no rows) or removes the rows' ids from it. */
    public static final HOp watchUnsub = new HOp("watchUnsub", (db, req) -> {
        HWatch w = db.onWatch(req.meta().getStr("watchId"));
        if (w != null && (req.meta().has("close") || req.isEmpty()))
            w.close();
        else if (w != null)
            w.unsub(ids(req));
        return HGrid.EMPTY;
    });

    public static final HOp watchPoll = new HOp("watchPoll", (db, req) -> {
        HWatch w = watch(db, req.meta().getStr("watchId"));
        HGrid g = req.meta().has("refresh") ? w.pollRefresh() : w.pollChanges();
        return new HGrid(new HDictBuilder().add("watchId", w.id()).toDict(), g.cols(), g.rows());
    });

    /** With a level: writes val (null releases) at that level; without: the priority array. */
    public static final HOp pointWrite = new HOp("pointWrite", (db, req) -> {
        HRow r = req.row(0);
        HDict rec = rec(db, (HRef) r.get("id", true));
        if (!r.has("level"))
            return db.onPointWriteArray(rec);
        db.onPointWrite(rec, (int) ((HNum) r.get("level")).val, r.get("val"), r.getStr("who"), (HNum) r.get("duration"),
                HDict.EMPTY);
        return HGrid.EMPTY;
    });

    /** Range: "today", "yesterday", "date", "date,date", "dateTime" or "dateTime,dateTime". */
    public static final HOp hisRead = new HOp("hisRead", (db, req) -> {
        HRow r = req.row(0);
        HDict rec = rec(db, (HRef) r.get("id", true));
        String tz = rec.getStr("tz");
        HDateTimeRange range = range(r.getStr("range"), tz == null ? ZoneId.systemDefault() : HDateTime.zone(tz, ZoneId.systemDefault()));
        List<HDict> rows = new ArrayList<>();
        for (HHisItem item : db.onHisRead(rec, range))
            rows.add(new HDictBuilder().add("ts", item.ts).add("val", item.val).toDict());
        HDict meta = new HDictBuilder().add("id", rec.get("id")).add("hisStart", range.start).add("hisEnd", range.end).toDict();
        return new HGrid(meta, List.of("ts", "val"), rows);
    });

    /** The record's id in the meta; rows of ts and val. */
    public static final HOp hisWrite = new HOp("hisWrite", (db, req) -> {
        HDict rec = rec(db, (HRef) req.meta().get("id", true));
        List<HHisItem> items = new ArrayList<>();
        for (HRow r : req.rows())
            items.add(HHisItem.make((HDateTime) r.get("ts", true), r.get("val", true)));
        db.onHisWrite(rec, items.toArray(new HHisItem[0]));
        return HGrid.EMPTY;
    });

    /** The record's id and the action in the meta; the first row holds the arguments. */
    public static final HOp invokeAction = new HOp("invokeAction", (db, req) -> db.onInvokeAction(
            rec(db, (HRef) req.meta().get("id", true)), req.meta().getStr("action"), req.isEmpty() ? HDict.EMPTY : req.row(0)));

    private static HGrid grid(HDict meta, HDict row) {
        return HGrid.make(meta, List.of(row));
    }

    private static HDict rec(HServer db, HRef id) throws Exception {
        HDict rec = db.onReadById(id);
        if (rec == null)
            throw new IllegalArgumentException("Unknown rec: " + id);
        return rec;
    }

    private static HWatch watch(HServer db, String id) throws Exception {
        HWatch w = db.onWatch(id);
        if (w == null)
            throw new IllegalArgumentException("Unknown watch: " + id);
        return w;
    }

    private static HRef[] ids(HGrid req) {
        HRef[] ids = new HRef[req.numRows()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = (HRef) req.row(i).get("id", true);
        return ids;
    }

    /**
     * Only these forms are accepted: a date followed by a dateTime, or a dateTime followed by a
     * date, throws. A lone dateTime runs to the present moment, and date ranges end at the start
     * of the day after the last date, so "2024-01-01" covers that whole day.
     */
    private static HDateTimeRange range(String s, ZoneId tz) {
        LocalDate today = LocalDate.now(tz);
        String[] p = s.trim().split(",", 2);
        if (p[0].contains("T")) {
            HDateTime start = (HDateTime) new HZincReader(p[0]).readVal();
            return HDateTimeRange.make(start, p.length > 1 ? (HDateTime) new HZincReader(p[1]).readVal()
                    : HDateTime.make(System.currentTimeMillis(), tz));
        }
        LocalDate a = p[0].equals("today") ? today : p[0].equals("yesterday") ? today.minusDays(1) : LocalDate.parse(p[0]);
        LocalDate b = p.length > 1 ? LocalDate.parse(p[1].trim()) : a;
        return HDateTimeRange.make(HDateTime.make(a.atStartOfDay(tz).toInstant().toEpochMilli(), tz),
                HDateTime.make(b.plusDays(1).atStartOfDay(tz).toInstant().toEpochMilli(), tz));
    }
}
