// Stand-in for the BigQuery server: the REST (HTTP JSON) endpoints that the google-cloud-bigquery client calls, rows kept in H2.
package bigquery.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import bigquery.standin.BigQueryStore.BqException;
import bigquery.standin.BigQueryStore.Result;

public class BigQueryStandInServer {
    private static final Log LOG = LogFactory.getLog(BigQueryStandInServer.class);
    private static final String PREFIX = "/bigquery/v2/projects/";
    /** The dataset named as the destination of query jobs: its tables are the jobs' results, by job id. */
    private static final String RESULTS = "_query_results";

    private static class Job {
        ObjectNode json;
        Result result;
        BqException error;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    /** The latest jobs with their results (older ones are forgotten). */
    private final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Job> eldest) {
            // Past 1000 jobs the oldest is dropped, and fetching it or its remaining result pages
            // then gives 404, whereas BigQuery keeps job history far longer.
            return size() > 1000;
        }
    });
    private final BigQueryStore store;
    private final HttpServer http;

    /** Args: port (0 picks a free one) [H2 JDBC url, default an in-memory database]. */
    public static void main(String[] args) throws Exception {
        BigQueryStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9050,
                args.length > 1 ? args[1] : "jdbc:h2:mem:bigquery;DB_CLOSE_DELAY=-1");
        LOG.info("BigQuery stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public static BigQueryStandInServer start(int port, String h2Url) throws Exception {
        return new BigQueryStandInServer(port, h2Url);
    }

    private BigQueryStandInServer(int port, String h2Url) throws Exception {
        store = new BigQueryStore(h2Url, mapper);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws Exception {
        http.stop(0);
        store.close();
    }

    /**
     * No credentials are checked, so any request is served, unlike BigQuery, which answers 401
     * without a valid OAuth token.
     */
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        LOG.debug(method + " " + ex.getRequestURI());
        int code = 200;
        JsonNode out;
        try {
            if (!path.startsWith(PREFIX))
                throw BigQueryStore.notFound(path);
            String[] s = path.substring(PREFIX.length()).split("/");
            for (int i = 0; i < s.length; i++)
                s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            if (ex.getRequestURI().getRawQuery() != null)
                for (String kv : ex.getRequestURI().getRawQuery().split("&"))
                    query.put(URLDecoder.decode(kv.split("=", 2)[0], StandardCharsets.UTF_8),
                            kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8) : "");
            out = route(method, s, query, method.equals("GET") || method.equals("DELETE") ? null : body(ex));
            if (out == null)
                code = 204;
        } catch (BqException e) {
            LOG.debug(e.code + " " + e.getMessage());
            code = e.code;
            out = error(e);
        } catch (Exception e) {
            LOG.warn(method + " " + path, e);
            code = 500;
            out = error(new BqException(500, "internalError", String.valueOf(e)));
        }
        byte[] bytes = out == null ? new byte[0] : mapper.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private JsonNode route(String m, String[] s, Map<String, String> q, JsonNode body) throws Exception {
        String p = s[0];
        int n = s.length;
        if (n >= 2 && s[1].equals("datasets")) {
            if (n == 2 && m.equals("POST"))
                return store.createDataset(p, body);
            if (n == 3 && m.equals("GET"))
                return store.getDataset(p, s[2]);
            if (n == 4 && s[3].equals("tables") && m.equals("POST"))
                return store.createTable(p, s[2], body);
            if (n == 5 && s[3].equals("tables") && m.equals("GET"))
                return store.getTable(p, s[2], s[4]);
            if (n == 5 && s[3].equals("tables") && m.equals("DELETE")) {
                store.deleteTable(p, s[2], s[4]);
                return null;
            }
            if (n == 6 && s[3].equals("tables") && s[5].equals("insertAll") && m.equals("POST"))
                return store.insertAll(p, s[2], s[4], body);
            if (n == 6 && s[2].equals(RESULTS) && s[5].equals("data") && m.equals("GET")) // the client pages a query result here
                return page(job(p, s[4]), "bigquery#tableDataList", q);
        } else if (n == 2 && s[1].equals("queries") && m.equals("POST")) {
            ObjectNode cfg = body.deepCopy();
            // timeoutMs is dropped because the query finishes before the reply, so jobComplete is
            // always true, whereas BigQuery may answer with jobComplete false and expect the
            // client to poll.
            cfg.remove(List.of("kind", "maxResults", "timeoutMs", "requestId", "location", "formatOptions", "jobCreationMode"));
            // Without a location the job is recorded as US, whereas BigQuery infers the location
            // from the datasets the query reads.
            Job job = run(p, "job_" + UUID.randomUUID().toString().replace("-", ""), body.path("location").asText("US"), cfg);
            if (job.error != null)
                throw job.error;
            return page(job, "bigquery#queryResponse", 0, body.path("maxResults").asLong(Long.MAX_VALUE),
                    body.path("formatOptions").path("useInt64Timestamp").asBoolean());
        } else if (n == 3 && s[1].equals("queries") && m.equals("GET")) {
            Job job = job(p, s[2]);
            if (job.error != null)
                throw job.error;
            return page(job, "bigquery#getQueryResultsResponse", q);
        } else if (n == 2 && s[1].equals("jobs") && m.equals("POST")) {
            JsonNode ref = body.path("jobReference");
            JsonNode cfg = body.path("configuration").path("query");
            // Load, copy and extract jobs, which BigQuery runs, are refused here with 400.
            if (cfg.isMissingNode())
                throw BigQueryStore.bad("Only query jobs are supported");
            String id = ref.path("jobId").asText("job_" + UUID.randomUUID().toString().replace("-", ""));
            // Job ids are matched without their project, here and in job(), so one id cannot be
            // used in two projects, which BigQuery permits.
            if (jobs.containsKey(id))
                throw new BqException(409, "duplicate", "Already Exists: Job " + p + ":" + id);
            return run(p, id, ref.path("location").asText("US"), cfg).json;
        } else if (n == 3 && s[1].equals("jobs") && m.equals("GET")) {
            return job(p, s[2]).json;
        }
        throw new BqException(400, "badRequest", "Not supported: " + m + " " + String.join("/", s));
    }

    /** Runs a query job at once; it is DONE (with its result or its error) when it is returned. */
    private Job run(String p, String id, String location, JsonNode cfg) {
        Job job = new Job();
        String now = String.valueOf(System.currentTimeMillis());
        job.json = mapper.createObjectNode().put("kind", "bigquery#job").put("id", p + ":" + location + "." + id);
        job.json.putObject("jobReference").put("projectId", p).put("jobId", id).put("location", location);
        job.json.putObject("configuration").put("jobType", "QUERY").set("query", cfg);
        ObjectNode status = job.json.putObject("status").put("state", "DONE");
        // Byte counts are always 0 and cacheHit always false, where BigQuery reports the bytes
        // processed and whether the cache served the query.
        ObjectNode stats = job.json.putObject("statistics").put("creationTime", now).put("startTime", now).put("totalBytesProcessed", "0");
        ObjectNode qs = stats.putObject("query").put("totalBytesProcessed", "0").put("cacheHit", false);
        try {
            job.result = store.query(cfg);
            qs.put("statementType", job.result.statementType);
            if (job.result.affected < 0 && !cfg.has("destinationTable"))
                ((ObjectNode) cfg).putObject("destinationTable").put("projectId", p).put("datasetId", RESULTS).put("tableId", id);
            if (job.result.affected >= 0) {
                qs.put("numDmlAffectedRows", String.valueOf(job.result.affected));
                String kind = job.result.statementType.equals("DELETE") ? "deleted" : job.result.statementType.equals("INSERT") ? "inserted" : "updated";
                qs.putObject("dmlStats").put(kind + "RowCount", String.valueOf(job.result.affected));
            }
        } catch (BqException e) {
            job.error = e;
            ObjectNode err = mapper.createObjectNode().put("reason", e.reason).put("message", e.getMessage());
            status.set("errorResult", err);
            status.putArray("errors").add(err);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        stats.put("endTime", String.valueOf(System.currentTimeMillis()));
        jobs.put(id, job);
        return job;
    }

    private Job job(String p, String id) {
        Job job = jobs.get(id);
        if (job == null)
            throw BigQueryStore.notFound("Job " + p + ":" + id);
        return job;
    }

    private ObjectNode page(Job job, String kind, Map<String, String> q) {
        return page(job, kind, Long.parseLong(q.getOrDefault("pageToken", q.getOrDefault("startIndex", "0"))),
                q.containsKey("maxResults") ? Long.parseLong(q.get("maxResults")) : Long.MAX_VALUE,
                Boolean.parseBoolean(q.get("formatOptions.useInt64Timestamp")));
    }

    /** One page of a job's result in the queryResponse / getQueryResultsResponse shape; pageToken is the next row index. */
    private ObjectNode page(Job job, String kind, long start, long max, boolean int64Timestamps) {
        Result r = job.result;
        ObjectNode out = mapper.createObjectNode().put("kind", kind);
        out.set("jobReference", job.json.get("jobReference"));
        out.put("jobComplete", true).put("cacheHit", false).put("totalBytesProcessed", "0");
        if (r.affected >= 0)
            return out.put("numDmlAffectedRows", String.valueOf(r.affected)).put("totalRows", "0");
        ArrayNode fields = out.putObject("schema").putArray("fields");
        for (int c = 0; c < r.names.size(); c++)
            fields.addObject().put("name", r.names.get(c)).put("type", r.types.get(c)).put("mode", "NULLABLE");
        long end = Math.min(r.rows.size(), start + Math.min(max, Integer.MAX_VALUE));
        ArrayNode rows = out.putArray("rows");
        for (int i = (int) start; i < end; i++) {
            ArrayNode f = rows.addObject().putArray("f");
            for (int c = 0; c < r.names.size(); c++) {
                String v = r.rows.get(i)[c];
                if (v != null && !int64Timestamps && r.types.get(c).equals("TIMESTAMP"))
                    v = new BigDecimal(v).movePointLeft(6).toPlainString();
                f.addObject().put("v", v);
            }
        }
        out.put("totalRows", String.valueOf(r.rows.size()));
        if (end < r.rows.size())
            out.put("pageToken", String.valueOf(end));
        return out;
    }

    private JsonNode body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        JsonNode body = mapper.readTree(in);
        return body == null || !body.isObject() ? mapper.createObjectNode() : body;
    }

    private ObjectNode error(BqException e) {
        ObjectNode out = mapper.createObjectNode();
        ObjectNode err = out.putObject("error").put("code", e.code).put("message", e.getMessage());
        err.putArray("errors").addObject().put("message", e.getMessage()).put("domain", "global").put("reason", e.reason);
        // Codes other than 404, 409 and 400 are labelled INTERNAL, where Google APIs map for
        // example 403 to PERMISSION_DENIED.
        err.put("status", e.code == 404 ? "NOT_FOUND" : e.code == 409 ? "ALREADY_EXISTS" : e.code == 400 ? "INVALID_ARGUMENT" : "INTERNAL");
        return out;
    }
}
