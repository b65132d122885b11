/*
 * Checks the module end to end on the running program: polling, events, setting, forced reads, DWR
 * and REST editing, the program's own Haystack servlet, SCRAM login and publishing. start writes a
 * record file and starts a local Haystack server on it. It then writes a JSON config with two
 * users, two data sources (one aimed at a port with no listener), five points and a publisher, and
 * starts the program on that config. Every test shares this one program and server, so changes
 * such as renaming DS_DOWN or adding points stay for the others. The helpers make HTTP calls with
 * Basic login, poll with waitFor, and read runtime state and the events table.
 */
package com.tallaren.mango.haystack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.projecthaystack.auth.AuthMsg;
import org.projecthaystack.standin.RecordDatabase;
import org.projecthaystack.standin.StandInServer;

import com.bolyartech.scram_sasl.client.ScramClientFunctionalityImpl;
import com.bolyartech.scram_sasl.common.ScramUtils;
import com.bolyartech.scram_sasl.common.ScramUtils.NewPasswordStringData;
import com.bolyartech.scram_sasl.server.UserData;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.sun.net.httpserver.HttpServer;
import com.tallaren.mango.haystack.servlet.HaystackScramAuthenticator;
import com.tallaren.mango.haystack.vo.HaystackDataSourceVO;
import com.tallaren.mango.haystack.vo.HaystackPointLocatorVO;

/** The module's jobs on the program started in-process, against the Haystack server stand-in. */
public class HaystackModuleTest {
    /**
     * JUnit creates this directory once for the class. It is the program's home and holds
     * records.txt, env.properties and config.json.
     */
    @TempDir
    static File home;
    static HttpServer haystack;
    static String server;

    @BeforeAll
    static void start() throws Exception {
        File records = new File(home, "records.txt");
        // One record per line. temp1 is ok and flow1 is at fault, so after a poll DP_T is reliable
        // and DP_FLOW is not. mode1 holds a Str that the MULTISTATE point DP_MODE can't take. DP_T
        // has his and no curVal; it is the record the publisher writes to, matched by the point's
        // xid.
        Files.writeString(records.toPath(), "id:@temp1 point kind:\"Number\" curVal:21.5 curStatus:\"ok\"\n"
                + "id:@set1 point kind:\"Number\" curVal:1 curStatus:\"ok\"\n"
                + "id:@mode1 point kind:\"Str\" curVal:\"auto\" curStatus:\"ok\"\n"
                + "id:@flow1 point kind:\"Number\" curVal:12.5 curStatus:\"fault\"\n"
                + "id:@DP_T point his kind:\"Number\"\n");
        // Port 0 lets the system choose a free port, which is read back on the next line. hs and
        // pw are the login that both data sources and the publisher use.
        haystack = StandInServer.start(0, new RecordDatabase(RecordDatabase.load(records.toPath())), "hs", "pw");
        server = "http://127.0.0.1:" + haystack.getAddress().getPort() + "/haystack/";
        // Binding port 0 and closing the socket yields a port with no listener, and DS_DOWN points
        // at it so that its connections fail.
        int down;
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        // web.port=0 lets the program choose its own port, which call reads with Main.getPort().
        Files.writeString(new File(home, "env.properties").toPath(), "web.port=0\ndb.nosql.enabled=false\n");
        // The shared head of both data sources, left open after its trailing comma; each source
        // appends xid, name, uri and the closing brace. Polling every second lets waitFor's 10
        // seconds see several polls.
        String ds = "{'type':'HAYSTACK_DS','enabled':true,'updatePeriodType':'SECONDS','updatePeriods':1,"
                + "'username':'hs','password':'pw',";
        // Written with single quotes and turned into JSON by the replace below, so a single quote
        // inside any value would become a double quote as well. Only DP_T gets readPermission
        // user, which is why op sees DP_T but not DP_FLOW through the servlet. DP_DOWN reads temp1
        // from the unreachable DS_DOWN.
        String config = "{'users':[{'username':'admin','password':'admin','permissions':'superadmin'},"
                + "{'username':'op','password':'op','permissions':'user'}],"
                + "'dataSources':[" + ds + "'xid':'DS_HS','name':'HS','uri':'" + server + "'},"
                + ds + "'xid':'DS_DOWN','name':'Down','uri':'http://127.0.0.1:" + down + "/haystack/'}],"
                + "'dataPoints':[" + point("DP_T", "DS_HS", "temp1", "NUMERIC", ",'readPermission':'user'")
                + "," + point("DP_SET", "DS_HS", "set1", "NUMERIC", "")
                + "," + point("DP_MODE", "DS_HS", "mode1", "MULTISTATE", "")
                + "," + point("DP_FLOW", "DS_HS", "flow1", "NUMERIC", "")
                + "," + point("DP_DOWN", "DS_DOWN", "temp1", "NUMERIC", "") + "],"
                + "'publishers':[{'xid':'PUB_HS','type':'HAYSTACK','name':'Pub','enabled':true,'uri':'" + server
                + "','username':'hs','password':'pw','points':[{'dataPointId':'DP_T'}]}]}";
        File file = new File(home, "config.json");
        Files.writeString(file.toPath(), config.replace('\'', '"'));
        Main.start(home, file);
    }

    /**
     * Builds one data point's JSON; more is pasted after the locator and must start with a comma
     * or be empty. For example, point("DP_SET", "DS_HS", "set1", "NUMERIC", "") gives
     * {'xid':'DP_SET','name':'DP_SET','dataSourceXid':'DS_HS','enabled':true,'pointLocator':{'id':'set1','dataType':'NUMERIC'}}.
     */
    static String point(String xid, String ds, String id, String type, String more) {
        return "{'xid':'" + xid + "','name':'" + xid + "','dataSourceXid':'" + ds + "','enabled':true,"
                + "'pointLocator':{'id':'" + id + "','dataType':'" + type + "'}" + more + "}";
    }

    @AfterAll
    static void stop() {
        // The program stops first, so its data sources and publisher end before the Haystack
        // server goes; stop(0) then closes the server without waiting.
        Main.stop();
        haystack.stop(0);
    }

    /** Status and body of a request to the program (or to a full URL), with HTTP Basic login. */
    static String[] call(String method, String path, String user, String body) throws Exception {
        // A path that begins with http is used as the whole URL; anything else goes to the
        // program's own port.
        HttpURLConnection c = (HttpURLConnection) new URL(
                path.startsWith("http") ? path : "http://127.0.0.1:" + Main.getPort() + path).openConnection();
        c.setRequestMethod(method);
        // The password sent is the user name, matching admin/admin and op/op in the config. nobody
        // has no account and is refused with 401.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                // The body's single quotes become double quotes, as in the config.
                out.write(body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // From 400 up, HttpURLConnection's getInputStream throws, so the body comes from
        // getErrorStream; the tests read validation messages from it.
        byte[] bytes = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new String[] { String.valueOf(status), new String(bytes, StandardCharsets.UTF_8) };
    }

    static String serverHistory(String id) throws Exception {
        // Asks the Haystack server itself, not the program, for today's history of record @id with
        // the hs:pw login. Callers search the text for ",30" or ",21.5".
        HttpURLConnection c = (HttpURLConnection) new URL(server + "hisRead?id=@" + id + "&range=today").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("hs:pw".getBytes()));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Makes up to 100 tries 100 ms apart, about 10 seconds in all. The final assertTrue checks
        // once more, so a timeout fails the test instead of passing silently.
        for (int i = 0; i < 100 && !condition.get(); i++)
            Thread.sleep(100);
        assertTrue(condition.get());
    }

    static DataPointRT running(String xid) {
        return Common.runtimeManager.getDataPoint(DataPointDao.getInstance().getByXid(xid).getId());
    }

    static boolean unreliable(String xid) {
        // A missing attribute counts as reliable, since Boolean.TRUE.equals(null) is false.
        return Boolean.TRUE.equals(running(xid).getAttribute("UNRELIABLE"));
    }

    static int events(int dataSourceId, int eventId) {
        // Counts stored events of one data source (typeRef1) with one event id (typeRef2). The
        // tests use 1 for an unreachable server and 3 for a value the point can't take.
        return Common.databaseProxy.getJdbcTemplate().queryForObject("select count(*) from events where "
                + "typeName='DATA_SOURCE' and typeRef1=? and typeRef2=?", Integer.class, dataSourceId, eventId);
    }

    @Test
    public void pollingUpdatesPointsFromCurValAndStatus() throws Exception {
        // Waits for a good poll of temp1, which gives 21.5 with status ok. flow1, polled by the
        // same source, must by then be unreliable because of its fault status.
        waitFor(() -> running("DP_T").getPointValue() != null && !unreliable("DP_T"));
        assertEquals(21.5, running("DP_T").getPointValue().getDoubleValue());
        assertTrue(unreliable("DP_FLOW"));
    }

    @Test
    public void valueThatCantBeCoercedRaisesPointReadEventAndMarksUnreliable() throws Exception {
        int ds = DataSourceDao.getInstance().getByXid("DS_HS").getId();
        // mode1's curVal is the Str auto, which the MULTISTATE point can't take, so the point
        // stays without a value and event 3 is stored.
        waitFor(() -> events(ds, 3) > 0);
        assertTrue(unreliable("DP_MODE"));
        assertEquals(null, running("DP_MODE").getPointValue());
    }

    @Test
    public void unreachableServerRaisesEventAndMarksPointsUnreliable() throws Exception {
        int ds = DataSourceDao.getInstance().getByXid("DS_DOWN").getId();
        // The refused connection to the free port raises event 1 for DS_DOWN. The event also shows
        // in the REST event list with the data source id as typeRef1.
        waitFor(() -> events(ds, 1) > 0);
        assertTrue(unreliable("DP_DOWN"));
        assertTrue(call("GET", "/rest/v1/events", "admin", null)[1].contains("\"typeRef1\":" + ds));
    }

    @Test
    public void settingAPointWritesHistoryToTheRecord() throws Exception {
        // Setting DP_SET to 30 must reach the server as history of set1, and the running point
        // must then show 30. op has no permission on DP_SET and gets 403.
        String[] r = call("PUT", "/rest/v1/point-values/DP_SET", "admin", "{'value':30}");
        assertEquals("200", r[0], r[1]);
        assertTrue(serverHistory("set1").contains(",30"));
        waitFor(() -> running("DP_SET").getPointValue() != null && running("DP_SET").getPointValue().getDoubleValue() == 30);
        assertEquals("403", call("PUT", "/rest/v1/point-values/DP_SET", "op", "{'value':31}")[0]);
    }

    @Test
    public void forcingAReadReadsTheRecordById() throws Exception {
        // The poll never sets flow1's value: its status is not ok
        String[] r = call("PUT", "/rest/v1/runtime-manager/force-refresh/DP_FLOW", "admin", null);
        // The forced read takes the record's curVal even though its status is fault, giving 12.5.
        assertEquals("200", r[0]);
        assertEquals(12.5, running("DP_FLOW").getPointValue().getDoubleValue());
    }

    @Test
    public void dwrSavesValidSettingsAndAnswersMessagesForBadOnes() throws Exception {
        HaystackDataSourceVO ds = (HaystackDataSourceVO) DataSourceDao.getInstance().getByXid("DS_DOWN");
        assertEquals("200", call("GET", "/data_source_edit.shtm?dsid=" + ds.getId(), "admin", null)[0]);
        String save = "/dwr/HaystackDataSourceDwr/saveDataSource";
        // The values follow the VO's xid and name by position. Here the name is empty, the period
        // count is 0, the uri is one space and connectTimeout is -1, and each gives a message
        // keyed by its field. readTimeout 0 passes, since validate rejects only negatives.
        String bad = call("POST", save, "admin", "[{'xid':'DS_DOWN','name':''},0,1,false,' ','u','p',-1,0]")[1];
        for (String field : new String[] { "name", "updatePeriods", "uri", "connectTimeout" })
            assertTrue(bad.contains("\"contextKey\":\"" + field + "\""), bad);
        // The same call with good values saves, and the VO read back is named Down 2 with
        // readTimeout 2000. The uri is unchanged, so DS_DOWN stays unreachable for the other
        // tests.
        String ok = call("POST", save, "admin",
                "[{'xid':'DS_DOWN','name':'Down 2'},2,1,false,'" + ds.getUri() + "','u','p',1000,2000]")[1];
        assertTrue(ok.contains("\"hasMessages\":false"), ok);
        ds = (HaystackDataSourceVO) DataSourceDao.getInstance().getByXid("DS_DOWN");
        assertEquals("Down 2", ds.getName());
        assertEquals(2000, ds.getReadTimeout());

        String locator = "/dwr/HaystackDataSourceDwr/savePointLocator";
        // An empty id with dataTypeId 5 is refused; the test asks only for the dataTypeId message.
        // mode1 with 4 saves the new point DP_NEW, whose locator keeps the id mode1.
        assertTrue(call("POST", locator, "admin", "[-1,'DP_NEW','New',{'id':'','dataTypeId':5}]")[1]
                .contains("\"contextKey\":\"dataTypeId\""));
        assertTrue(call("POST", locator, "admin", "[-1,'DP_NEW','New',{'id':'mode1','dataTypeId':4}]")[1]
                .contains("\"hasMessages\":false"));
        assertEquals("mode1", ((HaystackPointLocatorVO) DataPointDao.getInstance().getByXid("DP_NEW").getPointLocator()).getId());
        assertEquals("401", call("POST", locator, "nobody", "[]")[0]);
    }

    @Test
    public void restModelsReadAndWriteTheirJson() throws Exception {
        // The REST pollPeriod of 3 MINUTES is stored as updatePeriodType MINUTES on the VO and
        // echoed in the reply.
        String[] r = call("PUT", "/rest/v1/data-sources/DS_DOWN", "admin", "{'pollPeriod':{'periods':3,'type':'MINUTES'}}");
        assertTrue(r[1].contains("\"pollPeriod\":{\"periods\":3,\"type\":\"MINUTES\"}"), r[1]);
        assertEquals(Common.TimePeriods.MINUTES,
                ((HaystackDataSourceVO) DataSourceDao.getInstance().getByXid("DS_DOWN")).getUpdatePeriodType());
        // modelType PL.HAYSTACK selects the Haystack locator model. Its setDataType turns BINARY
        // into id 1, and GET writes the code back, so the JSON comes back as it was sent.
        r = call("POST", "/rest/v1/data-points", "admin", "{'xid':'DP_REST','name':'Rest','dataSourceXid':'DS_DOWN',"
                + "'pointLocator':{'modelType':'PL.HAYSTACK','id':'fan1','dataType':'BINARY'}}");
        assertEquals("201", r[0], r[1]);
        HaystackPointLocatorVO pl = DataPointDao.getInstance().getByXid("DP_REST").getPointLocator();
        assertEquals("fan1", pl.getId());
        assertEquals(1, pl.getDataTypeId());
        assertTrue(call("GET", "/rest/v1/data-points/DP_REST", "admin", null)[1]
                .contains("{\"modelType\":\"PL.HAYSTACK\",\"id\":\"fan1\",\"dataType\":\"BINARY\""));
        // An empty uri fails validate's blank check, which the REST layer answers with 422.
        assertEquals("422", call("PUT", "/rest/v1/data-sources/DS_DOWN", "admin", "{'uri':''}")[0]);
    }

    @Test
    public void haystackServletServesTheUsersPoints() throws Exception {
        // The program's own Haystack servlet: about and ops answer admin. read with filter=point
        // shows op only the points op may read, each id being @ followed by the xid.
        assertTrue(call("GET", "/haystack/about", "admin", null)[1].contains("Mango Haystack"));
        assertTrue(call("GET", "/haystack/ops", "admin", null)[1].contains("hisRead"));
        String read = call("GET", "/haystack/read?filter=point", "op", null)[1];
        assertTrue(read.contains("@DP_T,") && !read.contains("@DP_FLOW"), read);
        assertTrue(call("GET", "/haystack/read?id=@DP_FLOW", "admin", null)[1].contains("\"DP_FLOW\""));
        waitFor(() -> running("DP_T").getPointValue() != null);
        // Once DP_T has a value, hisRead answers a CSV grid with a ts,val header and timestamps in
        // UTC. nav is not served and answers 404.
        String his = call("GET", "/haystack/hisRead?id=@DP_T&range=today", "admin", null)[1];
        assertTrue(his.contains("ts,val\n") && his.contains("Z UTC,"), his);
        assertEquals("404", call("GET", "/haystack/nav", "admin", null)[0]);
    }

    /** The SCRAM server side of the Haystack servlet, with SCRAM credentials for admin and op. */
    static class ScramServer extends HaystackScramAuthenticator {
        /**
         * Credentials are built with the user name as the password, 4096 iterations and SHA-256,
         * so admin logs in with admin and op with op. Any failure becomes an
         * IllegalStateException.
         */
        @Override
        protected UserData getUserData(String username) {
            try {
                NewPasswordStringData d = ScramUtils.byteArrayToStringData(
                        ScramUtils.newPassword(username, username.getBytes(), 4096, "SHA-256", "HmacSHA256"));
                return new UserData(d.salt, d.iterations, d.serverKey, d.storedKey);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Hello, client-first and client-final messages; the last status, the handshake and auth tokens. */
        String[] login(String user, String password) throws Exception {
            // Runs the three SCRAM steps against this authenticator without a servlet container.
            // The proxies pass one Authorization header in and collect the status and headers into
            // res.
            Map<String, String> res = new HashMap<>();
            isHello(request("HELLO username=" + encode(user)), response(res));
            // The hello answer's WWW-Authenticate header carries the handshake token, and every
            // later message repeats it.
            String handshake = AuthMsg.fromStr(res.get("WWW-Authenticate")).param("handshakeToken", true);
            ScramClientFunctionalityImpl client = new ScramClientFunctionalityImpl("SHA-256", "HmacSHA256");
            String scram = "SCRAM handshakeToken=" + handshake + ", data=";
            isAuthentication(request(scram + encode(client.prepareFirstMessage(user))), response(res));
            // The server-first message arrives as base64url in the data parameter, and the client
            // needs it to compute the proof for its final message.
            String serverFirst = org.projecthaystack.util.Base64.URI.decodeUTF8(AuthMsg.fromStr(res.get("WWW-Authenticate")).param("data", true));
            isAuthentication(request(scram + encode(client.prepareFinalMessage(password, serverFirst))), response(res));
            // A wrong proof ends here, with the status and no auth token.
            if (!res.get("status").equals("200"))
                return new String[] { res.get("status"), handshake, null };
            AuthMsg info = AuthMsg.fromStr("info " + res.get("Authentication-Info"));
            // The client checks the server's signature from Authentication-Info before the token
            // is taken.
            assertTrue(client.checkServerFinalMessage(org.projecthaystack.util.Base64.URI.decodeUTF8(info.param("data", true))));
            return new String[] { res.get("status"), handshake, info.param("authToken", true) };
        }

        static String encode(String s) {
            // Base64url without padding, the form the messages above carry.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
        }

        static HttpServletRequest request(String authorization) {
            // Every getHeader call answers with the given authorization, whatever header is asked
            // for. Any other method returns null, which a method with a primitive return type
            // can't accept.
            return (HttpServletRequest) Proxy.newProxyInstance(ScramServer.class.getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getHeader") ? authorization : null);
        }

        static HttpServletResponse response(Map<String, String> res) {
            // setStatus is stored under status. Any other call is stored under its first argument,
            // with its last argument as the value, so setHeader("WWW-Authenticate", v) lands under
            // WWW-Authenticate; this works only for calls whose first argument is a String.
            return (HttpServletResponse) Proxy.newProxyInstance(ScramServer.class.getClassLoader(),
                    new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> res.put(m.getName().equals("setStatus")
                            ? "status" : (String) a[0], String.valueOf(a[a.length - 1])));
        }
    }

    @Test
    public void scramLoginChecksTheProofAndGivesEachLoginItsOwnTokens() throws Exception {
        // Each of the two logins must succeed with its own handshake and auth tokens, and admin
        // with op's password gets 403.
        ScramServer server = new ScramServer();
        String[] admin = server.login("admin", "admin");
        String[] op = server.login("op", "op");
        assertEquals("200", admin[0]);
        assertEquals("200", op[0]);
        assertNotEquals(admin[1], op[1]);
        assertNotEquals(admin[2], op[2]);
        assertEquals("403", server.login("admin", "op")[0]);
    }

    @Test
    public void publisherWritesPublishedValuesAsHistory() throws Exception {
        // The publisher sends DP_T's value 21.5 to the history of the @DP_T record. Server errors
        // while waiting count as not yet.
        waitFor(() -> {
            try {
                return serverHistory("DP_T").contains(",21.5");
            } catch (Exception e) {
                return false;
            }
        });
        // A publisher update with an empty uri is refused with 422 keyed uri, and the stored uri
        // is left as it was.
        String[] r = call("PUT", "/rest/v1/publishers/PUB_HS", "admin", "{'uri':'','points':[{'dataPointXid':'DP_T'}]}");
        assertEquals("422", r[0]);
        assertTrue(r[1].contains("\"contextKey\":\"uri\""));
        assertFalse(call("GET", "/rest/v1/publishers/PUB_HS", "admin", null)[1].contains("\"uri\":\"\""));
    }
}
