/*
 * Runs the platform against a BigQueryStandInServer and checks the bigquery module from several
 * sides. These are REST login with basic auth, the NoSQL proxy and point value DAO types it
 * installs, and point value writes, reads, bookend queries and deletes. They also cover a named
 * store and failure against a host with nothing listening. start() opens the server first so its
 * port can go into env.properties as bigquery.host, then starts the platform; stop() shuts both
 * down in reverse order. All tests share that one platform and its data.
 */
package com.tallaren.mango.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.cloud.bigquery.BigQueryException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.EnvProperties;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.db.NoSQLProxyFactory;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.rt.dataImage.IdPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.view.stats.ITime;
import com.tallaren.mango.db.query.BookendQueryCallback;

import bigquery.standin.BigQueryStandInServer;

public class BigQueryModuleTest {
    @TempDir
    static File home;
    static BigQueryStandInServer bigQuery;

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive until the JVM exits, even while no
        // connection is open.
        bigQuery = BigQueryStandInServer.start(0, "jdbc:h2:mem:bigquery-test;DB_CLOSE_DELAY=-1");
        Files.writeString(new File(home, "env.properties").toPath(), "web.port=0\ndb.nosql.enabled=true\n"
                + "bigquery.projectId=test\nbigquery.dataset=points\nbigquery.host=http://127.0.0.1:" + bigQuery.getPort());
        File config = new File(home, "config.json");
        Files.writeString(config.toPath(),
                "{\"users\":[{\"username\":\"admin\",\"password\":\"secret\",\"permissions\":\"superadmin\"}]}");
        Main.start(home, config);
    }

    @AfterAll
    static void stop() throws Exception {
        Main.stop();
        bigQuery.stop();
    }

    /**
     * Builds the request only: the Basic header is the Base64 of user:password in UTF-8, and
     * nothing is sent until the caller asks for the response.
     */
    private static HttpURLConnection get(String path, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Main.getPort() + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    @Test
    public void startLoadsTheModuleAndServesConfiguredUsers() throws Exception {
        assertNotNull(ModuleRegistry.getModule("bigquery"));
        HttpURLConnection ok = get("/rest/v2/users/current", "admin", "secret");
        assertEquals(200, ok.getResponseCode());
        assertTrue(new String(ok.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"admin\""));
        assertEquals(401, get("/rest/v2/users/current", "admin", "wrong").getResponseCode());
    }

    @Test
    public void preInitializeInstallsTheProxyAndTheCoreReadsValuesThroughIt() {
        assertTrue(NoSQLProxyFactory.instance.getProxy() instanceof BigQuerySQLProxy);
        assertTrue(Common.databaseProxy.newPointValueDao() instanceof BigQueryPointValueDao);
    }

    @Test
    public void pointValuesAreKeptAndServedThroughBigQuery() {
        PointValueDao dao = Common.databaseProxy.newPointValueDao();
        dao.savePointValueSync(1, new PointValueTime(1.5, 1000), null);
        dao.savePointValueSync(1, new PointValueTime(Double.NaN, 2000), null);
        dao.savePointValueSync(1, new PointValueTime(3.5, 3000), null);
        dao.savePointValueSync(2, new PointValueTime(new BinaryValue(true), 500), null);
        dao.savePointValueSync(2, new PointValueTime(new MultistateValue(7), 2500), null);
        dao.savePointValueSync(3, new PointValueTime(new AlphanumericValue("a'b"), 1500), null);
        // Replaces 3.5 at time 3000 with 4.5, so 4.5@3000 becomes the latest value of point 1.
        dao.updatePointValueSync(1, new PointValueTime(4.5, 3000), null);

        // A new DAO, so the reads below go through a different instance from the one that wrote.
        dao = Common.databaseProxy.newPointValueDao();
        assertEquals(new PointValueTime(4.5, 3000), dao.getLatestPointValue(1));
        assertEquals(new PointValueTime(new AlphanumericValue("a'b"), 1500), dao.getPointValueAt(3, 1500));
        // 500 is the only time of point 2 before 1000, so true@500 comes back.
        assertEquals(new PointValueTime(new BinaryValue(true), 500), dao.getPointValueBefore(2, 1000));
        // The start is inclusive and the end exclusive: values at 1000 and 2000 come back, and
        // 4.5@3000 does not.
        assertEquals(List.of(new PointValueTime(1.5, 1000), new PointValueTime(Double.NaN, 2000)),
                dao.getPointValuesBetween(1, 1000, 3000));
        List<String> calls = new ArrayList<>();
        // Expected order starts with one firstValue per id at 1000. Point 1 has a real value
        // there, point 2 carries true from 500 as a bookend, and point 3, with nothing earlier,
        // gets a null bookend. Rows then follow in time order across ids. Last comes one lastValue
        // per id at 2800 holding each point's latest value, whose bookend flag this callback does
        // not print.
        dao.wideBookendQuery(List.of(1, 2, 3), 1000, 2800, false, null, new BookendQueryCallback<IdPointValueTime>() {
            public void firstValue(IdPointValueTime v, int i, boolean bookend) {
                calls.add("first " + v.getId() + " " + v.getValue() + "@" + v.getTime() + (bookend ? " bookend" : ""));
            }

            public void row(IdPointValueTime v, int i) {
                calls.add(v.getId() + " " + v.getValue() + "@" + v.getTime());
            }

            public void lastValue(IdPointValueTime v, int i, boolean bookend) {
                calls.add("last " + v.getId() + " " + v.getValue() + "@" + v.getTime());
            }
        });
        assertEquals(List.of("first 1 1.5@1000", "first 2 true@1000 bookend", "first 3 null@1000 bookend",
                "3 a'b@1500", "1 NaN@2000", "2 7@2500", "last 1 NaN@2800", "last 2 7@2800", "last 3 a'b@2800"), calls);

        // Removes 1.5@1000 and NaN@2000, leaving only 4.5@3000 for the count of 1. Point 2 then
        // loses both its values, at 500 and 2500.
        assertEquals(2, dao.deletePointValuesBetween(1, 0, 2500));
        assertEquals(1, dao.dateRangeCount(1, 0, 5000));
        assertEquals(2, dao.deletePointValues(2));
        assertNull(dao.getLatestPointValue(2));
    }

    @Test
    public void namedStoreIsWrittenAndRead() {
        // The serializer stores each value as the decimal text of its double and parses that text
        // back.
        NoSQLDao dao = NoSQLProxyFactory.instance.getProxy().createNoSQLDao(new NoSQLDataSerializer() {
            public ITime getObject(ByteArrayInputStream is, long timestamp) {
                return new PointValueTime(Double.parseDouble(new String(is.readAllBytes(), StandardCharsets.UTF_8)), timestamp);
            }

            public void putBytes(ByteArrayOutputStream os, ITime obj, long timestamp) {
                os.writeBytes(String.valueOf(((PointValueTime) obj).getDoubleValue()).getBytes(StandardCharsets.UTF_8));
            }
        }, "test");
        dao.storeData("a", List.of(new PointValueTime(1, 100), new PointValueTime(2, 200), new PointValueTime(3, 300)));
        dao.storeData("b", new PointValueTime(9, 150));
        List<String> got = new ArrayList<>();
        // Limit 2 with reverse true returns the newest two values of a: 3.0@300, then 2.0@200.
        dao.getData("a", 0, 1000, 2, true, (store, ts, e) -> got.add(store + " " + ((PointValueTime) e).getDoubleValue() + "@" + ts));
        // The end is exclusive, so only the value at 200 is removed. With store b deleted, the
        // final query over a and b sees just a@100 and a@300.
        dao.deleteData("a", 200, 300);
        dao.deleteStore("b");
        dao.getData(List.of("a", "b"), 0, 1000, (store, ts, e) -> got.add(store + "@" + ts));
        assertEquals(List.of("a 3.0@300", "a 2.0@200", "a@100", "a@300"), got);
    }

    @Test
    public void initializeFailsWhenTheServerIsUnreachable() throws Exception {
        int port;
        // Binding a socket on port 0 and closing it at once gives a free port that nothing listens
        // on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File env = new File(home, "unreachable.properties");
        Files.writeString(env.toPath(), "bigquery.projectId=test\nbigquery.host=http://127.0.0.1:" + port);
        // Common.envProps is shared by every test, so the old value is put back in finally even
        // when the assertion fails.
        EnvProperties props = Common.envProps;
        Common.envProps = new EnvProperties(env);
        try {
            // With the swapped properties pointing at that port, initialize() on a fresh proxy
            // must throw BigQueryException.
            assertThrows(BigQueryException.class, new BigQuerySQLProxy()::initialize);
        } finally {
            Common.envProps = props;
        }
    }
}
