// Stand-in for the BigQuery server's storage and query engine: datasets, tables and rows in H2, Standard SQL run as H2 SQL.
package bigquery.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

class BigQueryStore {

    static class BqException extends RuntimeException {
        final int code;
        final String reason;

        BqException(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** A query's outcome: column names and BigQuery types, rows of string values (TIMESTAMP as microseconds), or a DML count. */
    static class Result {
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<String[]> rows = new ArrayList<>();
        String statementType;
        long affected = -1;
    }

    private static final Pattern UNNEST_PARAM = Pattern.compile("\\s*\\(\\s*@(\\w+)\\s*\\)");
    private static final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    private final ObjectMapper mapper;
    private final Connection conn;

    BigQueryStore(String url, ObjectMapper mapper) throws SQLException {
        this.mapper = mapper;
        conn = DriverManager.getConnection(url, "sa", "");
        exec("CREATE TABLE IF NOT EXISTS PUBLIC.BQ_META(DS VARCHAR NOT NULL, TBL VARCHAR NOT NULL, JSON CLOB, PRIMARY KEY(DS, TBL))");
    }

    synchronized void close() throws SQLException {
        conn.close();
    }

    synchronized ObjectNode getDataset(String p, String ds) throws Exception {
        ObjectNode json = meta(ds, "");
        if (json == null)
            throw notFound("Dataset " + p + ":" + ds);
        return json;
    }

    synchronized ObjectNode createDataset(String p, JsonNode body) throws Exception {
        String ds = body.path("datasetReference").path("datasetId").asText("");
        if (ds.isEmpty())
            throw bad("Missing dataset id");
        if (meta(ds, "") != null)
            throw new BqException(409, "duplicate", "Already Exists: Dataset " + p + ":" + ds);
        // Datasets are stored by dataset id alone, and neither the schema nor the BQ_META key
        // holds the project. The same dataset id in two projects therefore shares one store here,
        // unlike BigQuery, where each project has its own datasets.
        exec("CREATE SCHEMA IF NOT EXISTS " + q(ds));
        ObjectNode json = body.deepCopy();
        String now = String.valueOf(System.currentTimeMillis());
        json.put("kind", "bigquery#dataset").put("id", p + ":" + ds).put("creationTime", now).put("lastModifiedTime", now);
        ((ObjectNode) json.get("datasetReference")).put("projectId", p);
        if (!json.has("location"))
            json.put("location", "US");
        putMeta(ds, "", json);
        return json;
    }

    synchronized ObjectNode getTable(String p, String ds, String t) throws Exception {
        ObjectNode json = table(p, ds, t);
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + q(ds) + "." + q(t))) {
            rs.next();
            json.put("numRows", rs.getString(1));
        }
        return json;
    }

    synchronized ObjectNode createTable(String p, String ds, JsonNode body) throws Exception {
        String t = body.path("tableReference").path("tableId").asText("");
        if (t.isEmpty())
            throw bad("Missing table id");
        getDataset(p, ds);
        if (meta(ds, t) != null)
            throw new BqException(409, "duplicate", "Already Exists: Table " + p + ":" + ds + "." + t);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(q(ds)).append('.').append(q(t)).append('(');
        String sep = "";
        for (JsonNode f : body.path("schema").path("fields")) {
            // REPEATED fields are refused here, unlike BigQuery, which accepts array columns.
            // canon also refuses every type but INT64/INTEGER, FLOAT64/FLOAT, BOOL/BOOLEAN, STRING
            // and TIMESTAMP, though BigQuery has more, such as NUMERIC, DATE and BYTES.
            if ("REPEATED".equals(f.path("mode").asText()))
                throw bad("REPEATED fields are not supported");
            sql.append(sep).append(q(f.path("name").asText())).append(' ').append(h2Type(canon(f.path("type").asText())));
            if ("REQUIRED".equals(f.path("mode").asText()))
                sql.append(" NOT NULL");
            sep = ", ";
        }
        exec(sql.append(')').toString());
        ObjectNode json = body.deepCopy();
        String now = String.valueOf(System.currentTimeMillis());
        // Location is always US here, whatever the dataset's location, unlike BigQuery, where a
        // table takes the location of its dataset.
        json.put("kind", "bigquery#table").put("id", p + ":" + ds + "." + t).put("type", "TABLE").put("location", "US")
                .put("creationTime", now).put("lastModifiedTime", now).put("numRows", "0");
        ((ObjectNode) json.get("tableReference")).put("projectId", p).put("datasetId", ds);
        putMeta(ds, t, json);
        return json;
    }

    synchronized void deleteTable(String p, String ds, String t) throws Exception {
        table(p, ds, t);
        exec("DROP TABLE " + q(ds) + "." + q(t));
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM PUBLIC.BQ_META WHERE DS=? AND TBL=?")) {
            ps.setString(1, ds);
            ps.setString(2, t);
            ps.executeUpdate();
        }
    }

    /** tabledata.insertAll: all rows or none, unless skipInvalidRows. */
    synchronized ObjectNode insertAll(String p, String ds, String t, JsonNode body) throws Exception {
        Map<String, String> types = new LinkedHashMap<>();
        for (JsonNode f : table(p, ds, t).path("schema").path("fields"))
            types.put(upper(f.path("name").asText()), canon(f.path("type").asText()));
        boolean ignoreUnknown = body.path("ignoreUnknownValues").asBoolean();
        JsonNode rows = body.path("rows");
        List<Map<String, Object>> good = new ArrayList<>();
        ObjectNode out = mapper.createObjectNode().put("kind", "bigquery#tableDataInsertAllResponse");
        ArrayNode errors = mapper.createArrayNode();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = new LinkedHashMap<>();
            String error = null;
            // Only each row's json object is read and its insertId never is. A resent request
            // therefore inserts its rows again, unlike BigQuery, which uses insertId for
            // best-effort deduplication.
            for (Iterator<Map.Entry<String, JsonNode>> it = rows.get(i).path("json").fields(); it.hasNext() && error == null;) {
                Map.Entry<String, JsonNode> e = it.next();
                String type = types.get(upper(e.getKey()));
                if (type == null) {
                    error = ignoreUnknown ? null : "no such field: " + e.getKey() + ".";
                    continue;
                }
                try {
                    values.put(upper(e.getKey()), toJava(type, e.getValue()));
                } catch (RuntimeException x) {
                    error = "Cannot convert value to " + type + ": " + e.getValue();
                }
            }
            if (error == null)
                good.add(values);
            else
                rowError(errors, i, "invalid", error);
        }
        if (errors.size() > 0 && !body.path("skipInvalidRows").asBoolean()) {
            for (int i = 0; i < rows.size(); i++)
                if (!hasIndex(errors, i))
                    rowError(errors, i, "stopped", "");
            good.clear();
        }
        for (Map<String, Object> values : good) {
            if (values.isEmpty())
                continue;
            List<String> cols = new ArrayList<>(values.keySet());
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(q(ds)).append('.').append(q(t)).append('(');
            for (int c = 0; c < cols.size(); c++)
                sql.append(c > 0 ? ", " : "").append(q(cols.get(c)));
            sql.append(") VALUES (").append("?, ".repeat(cols.size() - 1)).append("?)");
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                for (int c = 0; c < cols.size(); c++)
                    bind(ps, c + 1, types.get(cols.get(c)), values.get(cols.get(c)));
                ps.executeUpdate();
            }
        }
        if (errors.size() > 0)
            out.set("insertErrors", errors);
        return out;
    }

    /** Runs the Standard SQL of a query configuration (query, queryParameters) in H2. */
    synchronized Result query(JsonNode cfg) throws Exception {
        Map<String, JsonNode> params = new HashMap<>();
        for (JsonNode p : cfg.path("queryParameters"))
            params.put(p.path("name").asText().toLowerCase(Locale.ROOT), p);
        List<Object[]> binds = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        String sql = translate(cfg.path("query").asText(), params, binds, names);
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT JSON FROM PUBLIC.BQ_META WHERE TBL <> ''")) {
            while (rs.next())
                for (JsonNode f : mapper.readTree(rs.getString(1)).path("schema").path("fields"))
                    names.putIfAbsent(upper(f.path("name").asText()), f.path("name").asText());
        }
        Result r = new Result();
        String first = sql.trim().split("[\\s(]+", 2)[0].toUpperCase(Locale.ROOT);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.size(); i++)
                bind(ps, i + 1, (String) binds.get(i)[0], binds.get(i)[1]);
            if (!first.equals("SELECT") && !first.equals("WITH")) {
                r.statementType = first;
                r.affected = ps.executeUpdate();
                return r;
            }
            r.statementType = "SELECT";
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int anonymous = 0;
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String label = md.getColumnLabel(c);
                    r.names.add(label.matches("[A-Za-z_]\\w*") ? names.getOrDefault(upper(label), label) : "f" + anonymous++ + "_");
                    r.types.add(bqType(md.getColumnType(c), md.getScale(c)));
                }
                while (rs.next()) {
                    String[] row = new String[r.types.size()];
                    for (int c = 0; c < row.length; c++)
                        row[c] = read(rs, c + 1, r.types.get(c));
                    r.rows.add(row);
                }
            }
            return r;
        } catch (SQLException e) {
            // The error carries H2's message and the translated SQL, not the message BigQuery
            // would give for the same query.
            throw new BqException(400, "invalidQuery", e.getMessage() + " [H2 SQL: " + sql + "]");
        }
    }

    /** Standard SQL to H2: `ds.table` to "DS"."TABLE", "x" strings to 'x', @p to ?, IN UNNEST(@a) to IN (?, ...). */
    private String translate(String sql, Map<String, JsonNode> params, List<Object[]> binds, Map<String, String> names) {
        StringBuilder out = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n;) {
            char c = sql.charAt(i);
            if (c == '#' || (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-')) {
                int j = sql.indexOf('\n', i);
                i = j < 0 ? n : j;
            } else if (c == '\'' || c == '"') {
                StringBuilder lit = new StringBuilder();
                int j = i + 1;
                while (j < n && sql.charAt(j) != c) {
                    char d = sql.charAt(j++);
                    if (d == '\\' && j < n) {
                        d = sql.charAt(j++);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
                    }
                    lit.append(d);
                }
                out.append('\'').append(lit.toString().replace("'", "''")).append('\'');
                i = j + 1;
            } else if (c == '`') {
                int j = sql.indexOf('`', i + 1);
                if (j < 0)
                    throw new BqException(400, "invalidQuery", "Unclosed identifier literal");
                String[] parts = sql.substring(i + 1, j).split("\\.");
                // Only the last two parts of a backquoted path are kept, so the project in
                // `project.dataset.table` is dropped, and the table of that dataset and name is
                // read whatever project the query names.
                for (int k = Math.max(0, parts.length - 2); k < parts.length; k++) {
                    out.append(k > Math.max(0, parts.length - 2) ? "." : "").append(q(parts[k]));
                    names.put(upper(parts[k]), parts[k]);
                }
                i = j + 1;
            } else if (c == '@') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'))
                    j++;
                JsonNode p = param(params, sql.substring(i + 1, j));
                String type = canon(p.path("parameterType").path("type").asText());
                binds.add(new Object[] {type, toJava(type, p.path("parameterValue").path("value"))});
                out.append('?');
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'))
                    j++;
                String word = sql.substring(i, j);
                String up = upper(word);
                Matcher m = UNNEST_PARAM.matcher(sql).region(j, n);
                if (up.equals("UNNEST") && m.lookingAt()) {
                    JsonNode p = param(params, m.group(1));
                    String type = canon(p.path("parameterType").path("arrayType").path("type").asText());
                    String sep = "";
                    out.append('(');
                    for (JsonNode v : p.path("parameterValue").path("arrayValues")) {
                        out.append(sep).append('?');
                        binds.add(new Object[] {type, toJava(type, v.path("value"))});
                        sep = ", ";
                    }
                    out.append(')');
                    i = m.end();
                } else {
                    // Only INT64 and FLOAT64 are renamed. Other BigQuery-only words and functions
                    // reach H2 unchanged, where they fail or act as H2 defines them.
                    out.append(up.equals("INT64") ? "BIGINT" : up.equals("FLOAT64") ? "DOUBLE" : word);
                    names.put(up, word);
                    i = j;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static JsonNode param(Map<String, JsonNode> params, String name) {
        JsonNode p = params.get(name.toLowerCase(Locale.ROOT));
        if (p == null)
            throw new BqException(400, "invalidQuery", "Query parameter '" + name + "' not found");
        return p;
    }

    private static boolean hasIndex(ArrayNode errors, int i) {
        for (JsonNode e : errors)
            if (e.path("index").asInt() == i)
                return true;
        return false;
    }

    private static void rowError(ArrayNode errors, int i, String reason, String message) {
        ObjectNode e = errors.addObject().put("index", i);
        e.putArray("errors").addObject().put("reason", reason).put("message", message);
    }

    private ObjectNode table(String p, String ds, String t) throws Exception {
        ObjectNode json = meta(ds, t);
        if (json == null)
            throw notFound("Table " + p + ":" + ds + "." + t);
        return json;
    }

    private ObjectNode meta(String ds, String t) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT JSON FROM PUBLIC.BQ_META WHERE DS=? AND TBL=?")) {
            ps.setString(1, ds);
            ps.setString(2, t);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? (ObjectNode) mapper.readTree(rs.getString(1)) : null;
            }
        }
    }

    private void putMeta(String ds, String t, JsonNode json) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO PUBLIC.BQ_META(DS, TBL, JSON) VALUES (?, ?, ?)")) {
            ps.setString(1, ds);
            ps.setString(2, t);
            ps.setString(3, mapper.writeValueAsString(json));
            ps.executeUpdate();
        }
    }

    private void exec(String sql) throws SQLException {
        try (Statement s = conn.createStatement()) {
            s.execute(sql);
        }
    }

    private static void bind(PreparedStatement ps, int i, String type, Object value) throws SQLException {
        if (value != null && type.equals("TIMESTAMP")) {
            long micros = (Long) value;
            Timestamp ts = new Timestamp(Math.floorDiv(micros, 1_000_000L) * 1000);
            ts.setNanos((int) Math.floorMod(micros, 1_000_000L) * 1000);
            ps.setTimestamp(i, ts, UTC);
        } else {
            ps.setObject(i, value);
        }
    }

    private static String read(ResultSet rs, int c, String type) throws SQLException {
        switch (type) {
        case "FLOAT":
            double d = rs.getDouble(c);
            return rs.wasNull() ? null : String.valueOf(d);
        case "BOOLEAN":
            boolean b = rs.getBoolean(c);
            return rs.wasNull() ? null : String.valueOf(b);
        case "TIMESTAMP":
            Timestamp ts = rs.getTimestamp(c, UTC);
            return ts == null ? null : String.valueOf(Math.floorDiv(ts.getTime(), 1000L) * 1_000_000L + ts.getNanos() / 1000);
        default:
            return rs.getString(c);
        }
    }

    /** A JSON value (insertAll row value or query parameter value) as the Java value bound for a BigQuery type. */
    private static Object toJava(String type, JsonNode v) {
        if (v == null || v.isNull() || v.isMissingNode())
            return null;
        String s = v.isValueNode() ? v.asText() : v.toString();
        switch (type) {
        case "INTEGER":
            return new BigDecimal(s).longValueExact();
        case "FLOAT":
            return Double.valueOf(s);
        case "BOOLEAN":
            if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
                throw new IllegalArgumentException(s);
            return Boolean.valueOf(s);
        case "TIMESTAMP":
            return micros(s);
        default:
            return s;
        }
    }

    /** Seconds since the epoch, or a date-time text (UTC unless an offset is given), as microseconds. */
    private static long micros(String s) {
        try {
            return new BigDecimal(s.trim()).movePointRight(6).longValue();
        } catch (NumberFormatException e) {
            s = s.trim().replace(" UTC", "").replace(' ', 'T');
            if (s.length() == 10)
                s += "T00:00:00";
            if (s.matches(".*T.*[+-]\\d\\d"))
                s += ":00";
            Instant in = s.endsWith("Z") || s.matches(".*T.*[+-]\\d\\d:\\d\\d") ? OffsetDateTime.parse(s).toInstant()
                    : LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
            return in.getEpochSecond() * 1_000_000L + in.getNano() / 1000;
        }
    }

    static String canon(String type) {
        switch (upper(type)) {
        case "INT64":
        case "INTEGER":
            return "INTEGER";
        case "FLOAT64":
        case "FLOAT":
            return "FLOAT";
        case "BOOL":
        case "BOOLEAN":
            return "BOOLEAN";
        case "STRING":
            return "STRING";
        case "TIMESTAMP":
            return "TIMESTAMP";
        default:
            throw bad("Unsupported type: " + type);
        }
    }

    private static String h2Type(String type) {
        switch (type) {
        case "INTEGER":
            return "BIGINT";
        case "FLOAT":
            return "DOUBLE";
        case "STRING":
            return "VARCHAR";
        default:
            return type;
        }
    }

    private static String bqType(int sqlType, int scale) {
        switch (sqlType) {
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return "INTEGER";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return scale == 0 ? "INTEGER" : "FLOAT";
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return "FLOAT";
        case Types.BOOLEAN:
        case Types.BIT:
            return "BOOLEAN";
        // H2 DATE columns are reported as TIMESTAMP here, and DECIMAL columns with a nonzero scale
        // as FLOAT. BigQuery has its own DATE and NUMERIC types for these.
        case Types.TIMESTAMP:
        case Types.DATE:
            return "TIMESTAMP";
        default:
            return "STRING";
        }
    }

    /** H2 names: upper case (so unquoted names in the SQL match), quoted. */
    private static String q(String name) {
        return '"' + upper(name).replace("\"", "\"\"") + '"';
    }

    private static String upper(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    static BqException bad(String message) {
        return new BqException(400, "invalid", message);
    }

    static BqException notFound(String what) {
        return new BqException(404, "notFound", "Not found: " + what);
    }
}
