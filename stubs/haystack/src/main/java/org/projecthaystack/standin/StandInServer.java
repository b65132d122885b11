package org.projecthaystack.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.projecthaystack.HGrid;
import org.projecthaystack.server.HOp;
import org.projecthaystack.server.HServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Haystack server program that stands in for an outside Haystack server: serves a RecordDatabase
 * (records file format: see there) on 127.0.0.1 with the JDK's HTTP server. The op is the last path
 * segment (e.g. http://127.0.0.1:PORT/haystack/read); requests are GET parameters or a POSTed Zinc
 * grid, replies Zinc grids. With user and password given, HTTP Basic with them is required (else 401);
 * without, any login is accepted.
 * Usage: java -cp haystack-1.0.0.jar org.projecthaystack.standin.StandInServer PORT RECORDS_FILE [USER PASSWORD]
 */
public class StandInServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: StandInServer PORT RECORDS_FILE [USER PASSWORD]");
            System.exit(2);
        }
        RecordDatabase db = new RecordDatabase(RecordDatabase.load(Paths.get(args[1])));
        HttpServer server = start(Integer.parseInt(args[0]), db, args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Haystack stand-in serving http://127.0.0.1:" + server.getAddress().getPort() + "/haystack/");
    }

    /** Starts serving the database on 127.0.0.1:port (0 picks a free port); stop it with stop(0). */
    public static HttpServer start(int port, HServer db, String user, String pass) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String login = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> handle(ex, db, login));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, HServer db, String login) throws IOException {
        try (ex) {
            if (login != null && !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"haystack\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            HOp op = db.op(name.isEmpty() ? "about" : name, false);
            if (op == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) // raw UTF-8 bytes arrive as ISO-8859-1 characters
                for (String p : new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0)
                        params.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            HGrid res = op.onService(db, HOp.toGrid(params, body));
            byte[] out = res.toZinc().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/zinc; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }
}
