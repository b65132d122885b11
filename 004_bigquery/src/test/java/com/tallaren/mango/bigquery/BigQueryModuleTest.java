package com.tallaren.mango.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.db.NoSQLProxyFactory;
import com.serotonin.m2m2.module.ModuleRegistry;

public class BigQueryModuleTest {
    @TempDir
    static File home;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(new File(home, "env.properties").toPath(), "web.port=0\ndb.nosql.enabled=true\n");
        File config = new File(home, "config.json");
        Files.writeString(config.toPath(),
                "{\"users\":[{\"username\":\"admin\",\"password\":\"secret\",\"permissions\":\"superadmin\"}]}");
        Main.start(home, config);
    }

    @AfterAll
    static void stop() {
        Main.stop();
    }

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
}
