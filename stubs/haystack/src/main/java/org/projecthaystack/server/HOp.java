package org.projecthaystack.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HStr;
import org.projecthaystack.HVal;
import org.projecthaystack.io.HZincReader;

/**
 * Stand-in for the Haystack toolkit's HOp (called members only): one op. The request is a grid (a
 * POST body in Zinc, or the GET query parameters as one row); the reply is a Zinc grid, an error grid
 * when the op fails.
 */
public class HOp {
    interface Body {
        HGrid call(HServer db, HGrid req) throws Exception;
    }

    private final String name;
    private final Body body;

    HOp(String name, Body body) {
        this.name = name;
        this.body = body;
    }

    public String name() {
        return name;
    }

    public HGrid onService(HServer db, HGrid req) {
        try {
            return body.call(db, req);
        } catch (Exception e) {
            return HGrid.err(e);
        }
    }

    public void onService(HServer db, HttpServletRequest req, HttpServletResponse res) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        req.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
        StringBuilder body = new StringBuilder();
        if ("POST".equals(req.getMethod()))
            req.getReader().lines().forEach(l -> body.append(l).append('\n'));
        HGrid out = onService(db, toGrid(params, body.toString()));
        res.setStatus(200);
        res.setContentType("text/zinc; charset=utf-8");
        res.getWriter().print(out.toZinc());
        res.getWriter().flush();
    }

    /** The request grid: the Zinc body, else one row of the parameters (each a Zinc scalar, else a Str). */
    public static HGrid toGrid(Map<String, String> params, String body) {
        if (body != null && !body.isBlank())
            return new HZincReader(body).readGrid();
        if (params.isEmpty())
            return HGrid.EMPTY;
        HDictBuilder b = new HDictBuilder();
        params.forEach((k, v) -> {
            HVal val;
            try {
                HZincReader r = new HZincReader(v);
                val = r.readVal();
                if (!r.atEnd())
                    val = HStr.make(v);
            } catch (RuntimeException e) {
                val = HStr.make(v);
            }
            b.add(k, val);
        });
        List<HDict> rows = List.of(b.toDict());
        return HGrid.make(HDict.EMPTY, rows);
    }
}
