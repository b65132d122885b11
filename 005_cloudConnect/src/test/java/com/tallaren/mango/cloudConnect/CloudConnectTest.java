/*
 * Starts the program once in a temporary home whose configuration enables the Cloud Connect
 * server, proxy and client, then runs ordered tests that share the static fields and build on each
 * other's results. Test 3 puts the device key into authorized_keys, test 4 connects device-a, test
 * 6 connects device-b, test 7 uses device-b's tunnel, test 8 closes device-b and test 9 waits for
 * that close before counting sessions. The helpers http, text and rest send requests to the
 * program's web port, device opens an SSH session as a device would, and connect opens a web
 * socket.
 */
package com.tallaren.mango.cloudConnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.serotonin.m2m2.ICoreLicense;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.provider.Providers;
import com.tallaren.mango.cloudConnect.globalRequests.ClientInfoHandler;
import com.tallaren.mango.cloudConnect.globalRequests.CreateAuthTokenHandler;
import com.tallaren.mango.cloudConnect.globalRequests.GlobalRequestStatus;
import com.tallaren.mango.cloudConnect.globalRequests.RemoteGlobalRequestException;
import com.tallaren.mango.cloudConnect.globalRequests.SyncUserHandler;
import com.tallaren.mango.cloudConnect.server.ClientInfo;
import com.tallaren.mango.cloudConnect.server.CloudConnectServer;
import com.tallaren.mango.cloudConnect.ssh.AuthorizedKeysEntry;
import com.tallaren.mango.cloudConnect.ssh.DefaultForwardedPort;

/**
 * The program with the module: the server and proxy enabled by the start-up configuration. The installation's own
 * client is refused by its licence check (no licence, free core), so the far ends of the tunnel are SSH clients
 * built here, answering the module's requests with its own handlers, as a licensed device would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CloudConnectTest {
    /**
     * Being static, one directory serves the whole class: it is the program's home, and the
     * module's key files appear under data/modules/cloudConnect inside it.
     */
    @TempDir
    static File home;
    /**
     * Chosen by freePort and released before the server binds it; the configuration also gives it
     * as the client's port.
     */
    static int sshPort;
    /**
     * First of the three ports (rangeFrom to rangeFrom + 2) the server may hand out for forwards;
     * test 4 expects device-a's web forward on exactly this port.
     */
    static int rangeFrom;
    /**
     * The web server device-b forwards: /redirect and /echo report what reached it through the
     * proxy.
     */
    static Server deviceWeb;
    /**
     * Added to authorized_keys in test 3 and used by every device session that must log in.
     */
    static KeyPair deviceKey;
    /**
     * Every SSH client device() makes, including ones whose login failed, so stop() can stop them
     * all.
     */
    static List<SshClient> devices = new ArrayList<>();
    /**
     * Started in start() and reused by connect() for every web socket.
     */
    static WebSocketClient ws = new WebSocketClient();

    @BeforeAll
    static void start() throws Exception {
        // The JDK's HttpURLConnection drops a caller-set Host header unless this property is set,
        // and the proxy tests route by that header.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        sshPort = freePort();
        rangeFrom = freePort();
        // web.port=0 lets the web server take any free port; Main.getPort() reports it afterwards.
        Files.writeString(new File(home, "env.properties").toPath(), "web.host=localhost\nweb.port=0\n");
        File config = new File(home, "config.json");
        // Written with single quotes that are then turned into double quotes. The passwords here
        // (admin/admin, operator/op) are the ones http() sends, and the proxy domain proxy.test
        // makes a host such as device-a.proxy.test reach the client whose GUID is device-a.
        Files.writeString(config.toPath(), ("{'users':[{'username':'admin','password':'admin','permissions':'superadmin'},"
                + "{'username':'operator','password':'op','permissions':'user'}],'systemSettings':{"
                + "'cloudConnect.server.enabled':true,'cloudConnect.server.bind':'localhost','cloudConnect.server.port':"
                + sshPort + ",'cloudConnect.server.portAllocationRange.from':" + rangeFrom
                + ",'cloudConnect.server.portAllocationRange.to':" + (rangeFrom + 2) + ",'cloudConnect.proxy.enabled':true,"
                + "'cloudConnect.proxy.proxyDomain':'proxy.test','cloudConnect.proxy.injectAuthenticationToken':true,"
                + "'cloudConnect.client.enabled':true,'cloudConnect.client.port':" + sshPort + "}}").replace('\'', '"'));
        Main.start(home, config);

        // Port 0: the tests read the bound port from getURI().
        deviceWeb = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                // Echoes the raw query string and the list of Authorization headers the device
                // received, so test 6 can check both came through the proxy as expected.
                resp.setHeader("X-Seen", req.getQueryString() + " " + Collections.list(req.getHeaders("Authorization")));
                // A relative target; test 6 expects the Location reaching the caller to name the
                // proxy host and the program's port.
                resp.sendRedirect("/target");
            }
        }), "/redirect");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // The creator keeps the upgrade request, so each reply can include the
                // Authorization header of the handshake.
                factory.setCreator((req, resp) -> new WebSocketAdapter() {
                    @Override
                    public void onWebSocketText(String message) {
                        getRemote().sendStringByFuture("echo:" + message + " " + req.getHeader("Authorization"));
                    }
                });
            }
        }), "/echo");
        deviceWeb.setHandler(context);
        deviceWeb.start();
        ws.start();
        // A P-256 elliptic-curve key pair for the devices that should be let in.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        deviceKey = generator.generateKeyPair();
    }

    @AfterAll
    static void stop() throws Exception {
        // SSH clients go first so their sessions end before the program, and its server, stops.
        for (SshClient c : devices)
            c.stop();
        ws.stop();
        deviceWeb.stop();
        Main.stop();
    }

    /**
     * Binds port 0 and closes at once; the port is only known free at that moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Opens a request to the program's web port. Redirects are not followed so a 302 stays
     * visible. The password follows from the user: "admin" sends admin:admin, any other name sends
     * name:op, e.g. "operator" becomes operator:op.
     */
    static HttpURLConnection http(String method, String path, String user, String host, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Main.getPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + ("admin".equals(user) ? "admin" : "op")).getBytes(StandardCharsets.UTF_8)));
        // Overriding Host is what sends the request through the proxy rather than to the local
        // API.
        if (host != null)
            c.setRequestProperty("Host", host);
        if (body != null) {
            c.setDoOutput(true);
            // The content type is chosen by the first character: a body starting with "{" is JSON,
            // anything else plain text.
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static String text(HttpURLConnection c) throws Exception {
        // Status below 400 reads the normal stream, otherwise the error stream, e.g. the 422 body
        // in test 1.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    static String rest(String method, String path, String body) throws Exception {
        // Always as admin, under the module's REST prefix.
        return text(http(method, "/rest/v2/cloud-connect" + path, "admin", null, body));
    }

    /** A device connecting with the key, sending its client info and forwarding its web port. */
    static ClientSession device(KeyPair key, String guid, int webPort) throws Exception {
        SshClient client = SshClient.setUpDefaultClient();
        // Added before connecting so stop() still stops the client when connect or auth throws;
        // test 4 takes the failed one back off the end.
        devices.add(client);
        // Lets the server open channels from its allocated port back to local addresses on this
        // side.
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // Keeps the default global handlers and appends the module's two, so the server's token
        // and user-sync requests are answered here; they run in this JVM, so test 5 finds their
        // effects in the program's own UserDao.
        List<org.apache.sshd.common.channel.RequestHandler<org.apache.sshd.common.session.ConnectionService>> handlers
                = new ArrayList<>(client.getGlobalRequestHandlers());
        handlers.add(new CreateAuthTokenHandler());
        handlers.add(new SyncUserHandler());
        client.setGlobalRequestHandlers(handlers);
        // Offers only the given key, so login depends on that key being in authorized_keys.
        client.setKeyPairProvider(() -> List.of(key));
        client.start();
        ClientSession session = client.connect("mango", "localhost", sshPort).verify(10, TimeUnit.SECONDS).getSession();
        // Throws when the key is refused, which test 4 expects for a fresh key.
        session.auth().verify(10, TimeUnit.SECONDS);
        // With a null GUID the session only logs in, sending no info and forwarding nothing; test
        // 9 uses this to count sessions.
        if (guid != null) {
            ClientInfo info = new ClientInfo();
            info.setGuid(guid);
            // Named "web" so the server's getWebForwardedPort finds it.
            info.setForwardedPorts(List.of(new DefaultForwardedPort("web", new SshdSocketAddress("localhost", webPort))));
            // The server answers with the remote addresses it allocated; only the first is used,
            // for the single forward.
            List<SshdSocketAddress> remote = ClientInfoHandler.sendInfo(session, info);
            // Asks the server to forward its allocated port to the local web port; this is the
            // port test 4 expects to be rangeFrom.
            session.startRemotePortForwarding(remote.get(0), info.getForwardedPorts().get(0).getLocalAddress());
        }
        return session;
    }

    static CloudConnectServer server() {
        // Reached through the runtime manager each time, so it returns the server as it is at the
        // moment of the call.
        return CloudConnectRuntimeManager.manager().get().getServer().get();
    }

    @Test
    @Order(1)
    public void settingsHaveDefaultsAndRefuseBadValues() throws Exception {
        // An unset setting still answers with its default.
        assertEquals("{\"cloudConnect.client.username\":\"mango\"}",
                text(http("GET", "/rest/v2/system-settings/cloudConnect.client.username", "admin", null, null)));
        // Three bad values in one request: a port above 65535, an empty host and a private key
        // path that is a directory.
        HttpURLConnection bad = http("POST", "/rest/v2/system-settings", "admin", null,
                "{\"cloudConnect.client.port\":70000,\"cloudConnect.client.host\":\"\",\"cloudConnect.server.privateKeyPath\":\".\"}");
        // The whole request is refused with 422 and one message per setting.
        assertEquals(422, bad.getResponseCode());
        String messages = text(bad);
        assertTrue(messages.contains("\"cloudConnect.client.port\":\"Must be less than or equal to 65,535\""), messages);
        assertTrue(messages.contains("\"cloudConnect.client.host\":\"Invalid value\""), messages);
        assertTrue(messages.contains("\"cloudConnect.server.privateKeyPath\":\"The path is a directory\""), messages);
        // The port still reads as sshPort, so a refused request saves none of its values.
        assertEquals("{\"cloudConnect.client.port\":\"" + sshPort + "\"}",
                text(http("GET", "/rest/v2/system-settings/cloudConnect.client.port", "admin", null, null)));
    }

    @Test
    @Order(2)
    public void startUpStartsTheServerAndTheUnlicensedClientIsRefused() throws Exception {
        // Start-up alone started the server, because the configuration enabled it.
        assertEquals("\"STARTED\"", rest("GET", "/server/started", null));
        HttpURLConnection start = http("POST", "/rest/v2/cloud-connect/client/start", "admin", null, null);
        assertEquals(403, start.getResponseCode());
        assertTrue(text(start).contains("The Cloud Connect client needs a licence"));
        assertEquals("\"STOPPED\"", rest("GET", "/client/started", null));
        // An operator without superadmin permission may not even read the state.
        assertEquals(403, http("GET", "/rest/v2/cloud-connect/server/started", "operator", null, null).getResponseCode());
    }

    @Test
    @Order(3)
    public void keyFilesAreMadeAndListed() throws Exception {
        String guid = Providers.get(ICoreLicense.class).getGuid();
        // The client's public key line: key type, key data and, as comment, the installation's
        // GUID.
        assertTrue(rest("GET", "/client/public-key", null).matches("ecdsa-sha2-nistp256 \\S+ " + guid));
        assertTrue(new File(home, "data/modules/cloudConnect/client_private_key.pub").exists());
        String hostLine = rest("GET", "/server/public-key", null);
        // Adding the server's own key line as a known host answers with an entry whose hostname is
        // the line's first field.
        assertTrue(rest("PUT", "/client/known-hosts", hostLine).contains("\"hostname\":\"" + hostLine.split(" ")[0]));
        // Brackets in that field are percent-encoded to be valid in the path; deleting it leaves
        // the list empty.
        assertEquals("[]", rest("DELETE", "/client/known-hosts/" + hostLine.split(" ")[0].replace("[", "%5B")
                .replace("]", "%5D"), null));
        String knownHosts = new File(home, "data/modules/cloudConnect/known_hosts").getCanonicalPath();
        // Reads the process's open descriptors under /proc, so this check needs Linux; none may
        // still point at known_hosts.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertTrue(!fd.getCanonicalPath().equals(knownHosts), "known_hosts left open");
        // A key with an empty comment is refused when added through the API.
        HttpURLConnection noComment = http("PUT", "/rest/v2/cloud-connect/server/authorized-keys", "admin", null,
                new AuthorizedKeysEntry(deviceKey.getPublic(), "").toString());
        assertTrue(text(noComment).contains("comment empty"));
        assertTrue(rest("PUT", "/client/known-hosts", "# host").contains("Not a key line"));
        assertTrue(rest("PUT", "/server/authorized-keys", "short").contains("Not a key line"));
        // Written straight to the file, the same entry gets past that check; the list then shows
        // it, and deleting an absent comment ("other") answers with the unchanged list.
        Files.writeString(new File(home, "data/modules/cloudConnect/authorized_keys").toPath(),
                new AuthorizedKeysEntry(deviceKey.getPublic(), "").toString() + "\n");
        assertTrue(rest("GET", "/server/authorized-keys", null).contains("\"comment\":\"\""));
        assertTrue(rest("DELETE", "/server/authorized-keys/other", null).contains("\"comment\":\"\""));
        // a comment written in Latin-1 stops the rewrite: the original is kept beside the file
        File dir = new File(home, "data/modules/cloudConnect");
        // The é encoded as ISO-8859-1 is a lone byte that is not valid UTF-8.
        byte[] latin1 = (new AuthorizedKeysEntry(deviceKey.getPublic(), "caf\u00e9").toString() + "\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(dir, "authorized_keys").toPath(), latin1);
        rest("DELETE", "/server/authorized-keys/other", null);
        File[] copies = dir.listFiles((d, name) -> name.startsWith("authorized_keys_"));
        // Exactly one copy, byte for byte the file as written.
        assertEquals(1, copies.length);
        assertArrayEquals(latin1, Files.readAllBytes(copies[0].toPath()));
        // The entry later tests log in with; device-a is also the GUID test 4 sends.
        rest("PUT", "/server/authorized-keys", new AuthorizedKeysEntry(deviceKey.getPublic(), "device-a").toString());
        assertTrue(rest("GET", "/server/authorized-keys", null).contains("\"comment\":\"device-a\""));
    }

    @Test
    @Order(4)
    public void serverLogsInAuthorizedKeysAndForwardsOnlyTheClientsPorts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A freshly made key is not in authorized_keys, so login fails.
        assertThrows(Exception.class, () -> device(generator.generateKeyPair(), null, 0));
        // That failed client was added last by device(), so it is the one taken off and stopped.
        devices.remove(devices.size() - 1).stop();
        // device-a forwards the program's own web port, so requests proxied to device-a in test 6
        // reach this same program's REST API.
        ClientSession a = device(deviceKey, "device-a", Main.getPort());
        String clients = rest("GET", "/server/clients", null);
        // The client version is the SSH identification string the client sent.
        assertTrue(clients.contains("\"guid\":\"device-a\"") && clients.contains("\"clientVersion\":\"SSH-2.0-"), clients);
        // The URL joins the GUID, the proxy domain and the program's web port.
        assertTrue(clients.contains("\"url\":\"http://device-a.proxy.test:" + Main.getPort() + "/\""), clients);
        assertEquals(rangeFrom, server().getClientInfo("device-a").getWebForwardedPort().getLocalAddress().getPort());
        // A forward to a port the server did not allocate for this client is refused.
        assertThrows(Exception.class, () -> a.startRemotePortForwarding(new SshdSocketAddress("localhost", freePort()),
                new SshdSocketAddress("localhost", Main.getPort())));
    }

    @Test
    @Order(5)
    public void customRequestsMakeTokensAndSyncUsersOnTheDevice() throws Exception {
        User remote = new User();
        remote.setUsername("remote1");
        remote.setEmail("remote1@cloud");
        // Runs the device's SyncUserHandler, which creates remote1 with a locked password.
        server().syncUser("device-a", remote).get(10, TimeUnit.SECONDS);
        assertEquals("{LOCKED}", UserDao.instance.getUser("remote1").getPassword());
        assertNotNull(server().getToken("device-a", "remote1", 60000).get(10, TimeUnit.SECONDS));
        // The future fails with an execution exception whose cause carries the device's status for
        // the unknown user.
        Exception e = assertThrows(Exception.class, () -> server().getToken("device-a", "nobody", 60000).get());
        assertEquals(GlobalRequestStatus.USER_NOT_FOUND, ((RemoteGlobalRequestException) e.getCause()).getStatus());
    }

    @Test
    @Order(6)
    public void proxyRoutesByGuidWithTheDeviceToken() throws Exception {
        // With a fixed username set and the proxy reloaded, the token is made for operator whoever
        // calls.
        text(http("POST", "/rest/v2/system-settings", "admin", null, "{\"cloudConnect.proxy.fixedUsername\":\"operator\"}"));
        rest("POST", "/proxy/reload", null);
        HttpURLConnection proxied = http("GET", "/rest/v2/users/current", "admin", "device-a.proxy.test", null);
        assertEquals(200, proxied.getResponseCode());
        // An admin's request comes back as operator's, so the device saw the token, not the
        // caller's login.
        assertTrue(text(proxied).contains("\"username\":\"operator\""));
        // No credentials gives 401; operator, lacking admin rights, gets 403 before any proxying.
        assertEquals(401, http("GET", "/rest/v2/users/current", null, "device-a.proxy.test", null).getResponseCode());
        assertEquals(403, http("GET", "/rest/v2/users/current", "operator", "device-a.proxy.test", null).getResponseCode());
        HttpURLConnection unknown = http("GET", "/rest/v2/users/current", "admin", "nobody.proxy.test", null);
        // An unknown GUID in the host is answered with 500 and names that GUID.
        assertEquals(500, unknown.getResponseCode());
        assertTrue(text(unknown).contains("No client with GUID nobody is connected"));

        device(deviceKey, "device-b", deviceWeb.getURI().getPort());
        // The Host carries a port; the query holds encoded &, = and a plus for a space.
        HttpURLConnection redirect = http("GET", "/redirect?q=a%26b%3Dc+d", "admin", "device-b.proxy.test:" + Main.getPort(), null);
        assertEquals(302, redirect.getResponseCode());
        // The query arrives unchanged and the device saw exactly one Authorization header, a
        // Bearer token: [^,]+ allows a single list item.
        assertTrue(redirect.getHeaderField("X-Seen").matches("q=a%26b%3Dc\\+d \\[Bearer [^,]+\\]"), redirect.getHeaderField("X-Seen"));
        assertEquals("http://device-b.proxy.test:" + Main.getPort() + "/target", redirect.getHeaderField("Location"));
    }

    @Test
    @Order(7)
    public void webSocketFramesAreRelayedThroughTheTunnel() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The Host makes the upgrade go through the proxy to device-b's /echo.
        Session session = connect("/echo", "device-b.proxy.test", received);
        session.getRemote().sendString("hello");
        String echo = received.poll(10, TimeUnit.SECONDS);
        // The echo shows the device got a Bearer header, though the socket was opened with Basic
        // credentials.
        assertTrue(echo != null && echo.startsWith("echo:hello Bearer "), echo);
        session.close();
    }

    static Session connect(String path, String host, BlockingQueue<String> received) throws Exception {
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        // Basic credentials for admin, the same as http() sends.
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
        request.setHeader("Host", host);
        return ws.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                received.add(message);
            }

            @Override
            public void onWebSocketClose(int statusCode, String reason) {
                // A close is queued as "closed <code>" so a waiting test sees it as an event.
                received.add("closed " + statusCode);
            }
        }, URI.create("ws://localhost:" + Main.getPort() + path), request).get(10, TimeUnit.SECONDS);
    }

    @Test
    @Order(8)
    public void adminEventsArriveOnTheWebSocketAndClientsCanBeClosed() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Host localhost keeps this socket on the program itself, for the module's event stream.
        connect("/rest/v2/websocket/cloud-connect", "localhost", events);
        assertEquals("\"STARTED\"", rest("POST", "/server/reload", null));
        // The reload sends an event with action SERVER.
        assertTrue(events.poll(10, TimeUnit.SECONDS).contains("\"action\":\"SERVER\""));
        String id = server().getClientInfo("device-b").getId();
        // Closing device-b by its record id; the matching disconnect event follows on the socket.
        assertEquals(200, http("DELETE", "/rest/v2/cloud-connect/server/clients/" + id, "admin", null, null).getResponseCode());
        assertNotNull(await(events, "CLIENT_DISCONNECT"));
        // An id no client has gives 404.
        assertEquals(404, http("DELETE", "/rest/v2/cloud-connect/server/clients/none", "admin", null, null).getResponseCode());
        // device-a's session outlives the reload and the close of device-b.
        assertTrue(server().getClientInfo("device-a").isAuthenticated());
    }

    /**
     * Drops events until one contains the type; returns null once a poll waits 10 s with nothing,
     * and each matching-or-not poll restarts that wait.
     */
    static String await(BlockingQueue<String> events, String type) throws Exception {
        String event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
        } while (event != null && !event.contains(type));
        return event;
    }

    @Test
    @Order(9)
    public void unlicensedServerAllowsThreeSessionsAndThreeStarts() throws Exception {
        // Waits up to 100 × 100 ms, 10 s, for device-b's close to leave only device-a.
        for (int i = 0; i < 100 && server().getClients().size() > 1; i++)
            Thread.sleep(100);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        connect("/rest/v2/websocket/cloud-connect", "localhost", events);
        // With device-a these make three sessions.
        device(deviceKey, null, 0);
        device(deviceKey, null, 0);
        // The fourth is refused, and its disconnect shows as an event.
        assertThrows(Exception.class, () -> device(deviceKey, null, 0));
        assertNotNull(await(events, "CLIENT_DISCONNECT"));
        // the unlicensed stop, run now inside its own timeout task
        Field timeout = CloudConnectServer.class.getDeclaredField("unlicensedTimeoutTask");
        timeout.setAccessible(true);
        ((Runnable) timeout.get(server())).run();
        assertTrue(await(events, "START_STATE").contains("\"STOPPED\""));
        // Two restarts are still allowed after that stop.
        assertEquals("\"STARTED\"", rest("POST", "/server/restart", null));
        assertEquals("\"STARTED\"", rest("POST", "/server/restart", null));
        HttpURLConnection fourthStart = http("POST", "/rest/v2/cloud-connect/server/restart", "admin", null, null);
        // The third restart is refused with 403, and the server stays stopped.
        assertEquals(403, fourthStart.getResponseCode());
        assertTrue(text(fourthStart).contains("may be started 3 times"));
        assertEquals("\"STOPPED\"", rest("GET", "/server/started", null));
    }
}
