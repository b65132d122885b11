package org.projecthaystack.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HMarker;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HWatch;
import org.projecthaystack.io.HZincReader;

/**
 * Stand-in for the Haystack toolkit's HClient (called members only): calls ops of a Haystack server
 * over HTTP, POSTing Zinc grids with HTTP Basic credentials. Failures are unchecked exceptions.
 */
public class HClient {
    private final String uri;
    private final String auth;
    private final int connectTimeout;
    private final int readTimeout;

    private HClient(String uri, String user, String pass, int connectTimeout, int readTimeout) {
        this.uri = uri.endsWith("/") ? uri : uri + "/";
        // Basic credentials go with every call, while the toolkit's open runs an authentication
        // handshake in which the server names the scheme to use.
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /** Checks the address and the login with an about call. */
    public static HClient open(String uri, String user, String pass, int connectTimeout, int readTimeout) {
        HClient c = new HClient(uri, user, pass, connectTimeout, readTimeout);
        check(c.call("about", HGrid.EMPTY));
        return c;
    }

    /** The record; throws when it is unknown. */
    public HDict readById(HRef id) {
        HGrid g = check(call("read", idGrid(HDict.EMPTY, new HRef[] { id })));
        // An unknown record gives IllegalArgumentException here, while the toolkit throws
        // UnknownRecException.
        if (g.isEmpty() || g.row(0).get("id") == null)
            throw new IllegalArgumentException("Unknown rec: " + id);
        return g.row(0);
    }

    /** A watch that the server opens on its first sub. */
    public HWatch watchOpen(String dis, HNum lease) {
        return new Watch(dis, lease);
    }

    public void hisWrite(HRef id, HHisItem[] items) {
        List<HDict> rows = new ArrayList<>();
        for (HHisItem item : items)
            rows.add(new HDictBuilder().add("ts", item.ts).add("val", item.val).toDict());
        check(call("hisWrite", new HGrid(new HDictBuilder().add("id", id).toDict(), List.of("ts", "val"), rows)));
    }

    private static HGrid check(HGrid g) {
        // An error grid becomes an IllegalStateException carrying only the grid's dis, while the
        // toolkit throws CallErrException holding the whole grid.
        if (g.isErr())
            throw new IllegalStateException(g.meta().dis());
        return g;
    }

    private static HGrid idGrid(HDict meta, HRef[] ids) {
        List<HDict> rows = new ArrayList<>();
        for (HRef id : ids)
            rows.add(new HDictBuilder().add("id", id).toDict());
        return new HGrid(meta, List.of("id"), rows);
    }

    private HGrid call(String op, HGrid req) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri + op).openConnection();
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", auth);
            c.setRequestProperty("Content-Type", "text/zinc; charset=utf-8");
            c.setRequestProperty("Accept", "text/zinc");
            try (OutputStream out = c.getOutputStream()) {
                out.write(req.toZinc().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code != 200)
                throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " from " + uri + op);
            try (InputStream in = c.getInputStream()) {
                return new HZincReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).readGrid();
            }
        } catch (IOException e) {
            // Network and HTTP failures come out as UncheckedIOException, while the toolkit wraps
            // them in CallNetworkException.
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /** Client side of a watch; error grids of sub and poll are returned, not thrown. */
    private class Watch extends HWatch {
        private final String dis;
        private final HNum lease;
        private String id;
        private boolean open;

        Watch(String dis, HNum lease) {
            this.dis = dis;
            this.lease = lease;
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
        public HGrid sub(HRef[] ids) {
            HDictBuilder meta = new HDictBuilder().add("lease", lease);
            meta.add(id == null ? "watchDis" : "watchId", id == null ? dis : id);
            // An error grid from watchSub is returned to the caller, while the toolkit's sub
            // throws CallErrException.
            HGrid g = call("watchSub", idGrid(meta.toDict(), ids));
            if (!g.isErr()) {
                id = g.meta().getStr("watchId");
                open = true;
            }
            return g;
        }

        @Override
        public void unsub(HRef[] ids) {
            check(call("watchUnsub", idGrid(new HDictBuilder().add("watchId", id).toDict(), ids)));
        }

        @Override
        public HGrid pollChanges() {
            // Error grids from polls are also returned here, while the toolkit throws on them.
            return call("watchPoll", new HGrid(new HDictBuilder().add("watchId", id).toDict(), List.of(), List.of()));
        }

        @Override
        public HGrid pollRefresh() {
            HDict meta = new HDictBuilder().add("watchId", id).add("refresh", HMarker.VAL).toDict();
            return call("watchPoll", new HGrid(meta, List.of(), List.of()));
        }

        /** Never throws: a server that is gone drops the watch anyway. */
        @Override
        public void close() {
            if (!open)
                return;
            open = false;
            try {
                call("watchUnsub", new HGrid(new HDictBuilder().add("watchId", id).add("close", HMarker.VAL).toDict(),
                        List.of(), List.of()));
            } catch (RuntimeException e) {
                // ignored
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
