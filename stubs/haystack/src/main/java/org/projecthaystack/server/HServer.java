package org.projecthaystack.server;

import java.util.Iterator;

import org.projecthaystack.HDateTimeRange;
import org.projecthaystack.HDict;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HUri;
import org.projecthaystack.HVal;
import org.projecthaystack.HWatch;
import org.projecthaystack.UnknownNameException;

/**
 * Stand-in for the Haystack toolkit's HServer (called members only): a Haystack database whose ops
 * (HStdOps) call the subclass's on* methods.
 */
public abstract class HServer {
    /** The ops this server serves. */
    public abstract HOp[] ops();

    /** The op of that name; null, or UnknownNameException when checked, if this server has none. */
    public HOp op(String name, boolean checked) {
        for (HOp op : ops())
            if (op.name().equals(name))
                return op;
        if (checked)
            throw new UnknownNameException(name);
        return null;
    }

    protected abstract HDict onAbout() throws Exception;

    /** All records, for read by filter. */
    protected abstract Iterator<HDict> iterator() throws Exception;

    /** The record, or null. */
    protected abstract HDict onReadById(HRef id) throws Exception;

    protected abstract HGrid onNav(String navId) throws Exception;

    protected abstract HDict onNavReadByUri(HUri uri) throws Exception;

    protected abstract HWatch onWatchOpen(String dis, HNum lease) throws Exception;

    protected abstract HWatch[] onWatches() throws Exception;

    /** The open watch, or null. */
    protected abstract HWatch onWatch(String id) throws Exception;

    protected abstract HGrid onPointWriteArray(HDict rec) throws Exception;

    protected abstract void onPointWrite(HDict rec, int level, HVal val, String who, HNum dur, HDict opts) throws Exception;

    protected abstract HHisItem[] onHisRead(HDict rec, HDateTimeRange range) throws Exception;

    protected abstract void onHisWrite(HDict rec, HHisItem[] items) throws Exception;

    protected abstract HGrid onInvokeAction(HDict rec, String action, HDict args) throws Exception;
}
