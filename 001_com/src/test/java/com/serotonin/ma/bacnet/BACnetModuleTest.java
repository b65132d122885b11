/*
 * Starts the whole program once in a temporary home with four local device configurations, two
 * data sources, five data points and two publishers. The tests then drive the module through its
 * DWR calls, its REST endpoints and LocalDeviceFactory directly. Helpers build authenticated HTTP
 * requests, poll runtime values until a condition holds, and flatten JSON results into strings for
 * comparison. All tests share the one running program, so several of them put back what they
 * change: the device list, X's priority write and the name of Y's object.
 */
package com.serotonin.ma.bacnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetErrorException;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.Main;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;
import com.tallaren.mango.rest.v2.model.bacnet.IpLocalDeviceConfigModel;
import com.tallaren.mango.rest.v2.model.bacnet.LocalDeviceConfigModel;

/**
 * The module in the started program: two BACnet/IP local devices on one in-process network, a publisher on the
 * first (device 1001) and a data source on the second (device 1002) that reads and writes the published objects;
 * the same for MS/TP on two comm ports of one line (devices 2001 and 2002).
 */
public class BACnetModuleTest {
    /**
     * JUnit creates this directory before start(); it becomes the program's home and holds
     * env.properties and config.json.
     */
    @TempDir
    static File home;
    static final ObjectMapper JSON = new ObjectMapper();
    static final String IP = "\"type\": \"ip\", \"broadcastAddress\": \"127.255.255.255\", \"subnet\": 8, \"timeout\": 1000";
    /**
     * Left open after "COM" so that each use appends the port number and the closing quote; MSTP +
     * "2\"" gives COM2.
     */
    static final String MSTP = "\"type\": \"mstp\", \"timeout\": 1000, \"commPortId\": \"COM";
    /**
     * Point locator for an analog value on device 1001, the IP publisher. Point M swaps 1001 for
     * 2001 with replace to read the MS/TP publisher.
     */
    static final String AV = "\"dataType\": \"NUMERIC\", \"remoteDeviceInstanceNumber\": 1001, \"objectType\": \"ANALOG_VALUE\"";
    /**
     * Ends with the instance number key, so S appends 4 and T appends 3.
     */
    static final String CS = "\"dataType\": \"ALPHANUMERIC\", \"remoteDeviceInstanceNumber\": 1001, "
            + "\"objectType\": \"CHARACTER_STRING_VALUE\", \"objectInstanceNumber\": ";

    @BeforeAll
    static void start() throws Exception {
        // web.port=0 lets the server take a free port, which Main.getPort() reads back.
        // serial.ports puts COM2 and COM3 on the same line t, the two ports used by MS/TP devices
        // 2001 and 2002.
        Files.writeString(new File(home, "env.properties").toPath(), "web.port=0\nserial.ports=COM2=line:t,COM3=line:t\n");
        File config = new File(home, "config.json");
        // Seeds the users admin and user, and the four configurations ip-a, ip-b, mstp-a and
        // mstp-b. DS_B runs on ip-b and DS_M on mstp-b, both polling every 200 ms. PUB_A publishes
        // Y, X, S and T on ip-a as instances 1 to 4, and PUB_M publishes Y on mstp-a. Y and X both
        // read analogValue 1 of device 1001, which is Y's published object. So a write to X sets
        // data point Y through the publisher, and both points then read the new value.
        Files.writeString(config.toPath(), "{\"users\": [{\"username\": \"admin\", \"password\": \"admin\", "
                + "\"permissions\": \"superadmin\"}, {\"username\": \"user\", \"password\": \"user\", "
                + "\"permissions\": \"user\"}],\n\"BACnetLocalDevices\": ["
                + "{\"id\": \"ip-a\", \"deviceId\": 1001, \"deviceName\": \"A\", \"localBindAddress\": \"127.0.0.1\", " + IP + "},"
                + "{\"id\": \"ip-b\", \"deviceId\": 1002, \"deviceName\": \"B\", \"localBindAddress\": \"127.0.0.2\", " + IP + "},"
                + "{\"id\": \"mstp-a\", \"deviceId\": 2001, \"thisStation\": 1, " + MSTP + "2\"},"
                + "{\"id\": \"mstp-b\", \"deviceId\": 2002, \"thisStation\": 2, " + MSTP + "3\"}],\n"
                + "\"dataSources\": [{\"xid\": \"DS_B\", \"type\": \"BACNET_IP\", \"name\": \"B\", \"enabled\": true, "
                + "\"localDeviceConfig\": \"ip-b\", \"updatePeriods\": 200, \"updatePeriodType\": \"MILLISECONDS\"},"
                + "{\"xid\": \"DS_M\", \"type\": \"BACNET_MSTP\", \"name\": \"M\", \"enabled\": true, "
                + "\"localDeviceConfig\": \"mstp-b\", \"updatePeriods\": 200, \"updatePeriodType\": \"MILLISECONDS\"}],\n"
                + "\"dataPoints\": [{\"xid\": \"Y\", \"name\": \"Y\", \"dataSourceXid\": \"DS_B\", \"enabled\": true, "
                + "\"pointLocator\": {" + AV + ", \"objectInstanceNumber\": 1}},"
                + "{\"xid\": \"X\", \"name\": \"X\", \"dataSourceXid\": \"DS_B\", \"enabled\": true, \"pointLocator\": {"
                + AV + ", \"objectInstanceNumber\": 1, \"settable\": true, \"writePriority\": 8, \"useCovSubscription\": true}},"
                + "{\"xid\": \"M\", \"name\": \"M\", \"dataSourceXid\": \"DS_M\", \"enabled\": true, "
                + "\"pointLocator\": {" + AV.replace("1001", "2001") + ", \"objectInstanceNumber\": 1}},"
                // S, published as characterstringValue 3, writes T's object (4), so that a set of S comes not back to S.
                + "{\"xid\": \"S\", \"name\": \"S\", \"dataSourceXid\": \"DS_B\", \"enabled\": true, \"pointLocator\": {"
                + CS + "4, \"settable\": true}}, {\"xid\": \"T\", \"name\": \"T\", \"dataSourceXid\": \"DS_B\", "
                + "\"enabled\": true, \"pointLocator\": {" + CS + "3}}],\n"
                + "\"publishers\": [{\"xid\": \"PUB_A\", \"type\": \"BACnet\", \"name\": \"A\", \"enabled\": true, "
                + "\"localDeviceConfig\": \"ip-a\", \"points\": [{\"dataPointId\": \"Y\", \"instanceNumber\": 1, "
                + "\"objectName\": \"Y\", \"objectType\": \"analogValue\"}, {\"dataPointId\": \"X\", "
                + "\"instanceNumber\": 2, \"objectName\": \"X\"}, {\"dataPointId\": \"S\", \"instanceNumber\": 3, "
                + "\"objectName\": \"S\"}, {\"dataPointId\": \"T\", \"instanceNumber\": 4, \"objectName\": \"T\"}]}, "
                + "{\"xid\": \"PUB_M\", \"type\": \"BACnet\", \"name\": \"M\", "
                + "\"enabled\": true, \"localDeviceConfig\": \"mstp-a\", \"points\": [{\"dataPointId\": \"Y\", "
                + "\"instanceNumber\": 1, \"objectName\": \"Y\", \"objectType\": \"analogValue\"}]}]}");
        Main.start(home, config);
    }

    @AfterAll
    static void stop() {
        Main.stop();
    }

    static HttpURLConnection request(String method, String path, String body) throws Exception {
        // Calls without a login go as the admin user.
        return request("admin:admin", method, path, body);
    }

    static HttpURLConnection request(String login, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Main.getPort() + path).openConnection();
        c.setRequestMethod(method);
        // Basic authentication: the login "name:password" is Base64-encoded after "Basic ".
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
        // With a null body nothing is written, and HttpURLConnection sends the request only when
        // the caller asks for a response code or stream.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    static JsonNode call(String method, String path, String body) throws Exception {
        HttpURLConnection c = request(method, path, body);
        // For status 400 and above HttpURLConnection gives the body through the error stream, so a
        // failed call still yields its JSON.
        return JSON.readTree(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
    }

    static JsonNode dwr(String call, String args) throws Exception {
        // DWR methods are reached as JSON POSTs to /dwr/<class>/<method>, with the arguments as a
        // JSON array such as "[]".
        return call("POST", "/dwr/" + call, args);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, so a condition gets about 10 seconds. The last
        // check is repeated in the assertion, so a timeout fails the test instead of passing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static double value(String xid) {
        PointValueTime pvt = Common.runtimeManager.getDataPoint(DataPointDao.getInstance().getByXid(xid).getId())
                .getPointValue();
        // NaN stands for no value yet. Since NaN equals nothing, a condition such as value("Y") ==
        // 12.5 stays false until a value arrives.
        return pvt == null ? Double.NaN : pvt.getDoubleValue();
    }

    static String messages(JsonNode result) {
        List<String> list = new ArrayList<>();
        // Each message becomes "contextKey: text". A null contextKey gives an empty key and the
        // genericMessage, as in ": Invalid MAC address"; other messages use contextualMessage.
        result.path("messages").forEach(m -> list.add(m.path("contextKey").asText("") + ": "
                + m.path(m.path("contextKey").isNull() ? "genericMessage" : "contextualMessage").asText()));
        return list.toString();
    }

    /** A client device on the same network, at 127.0.0.3. */
    static LocalDeviceConfig client(String id) {
        LocalDeviceConfig c = new LocalDeviceConfig();
        c.setId(id);
        c.setType(LocalDeviceConfig.Type.ip);
        c.setDeviceId(3001);
        c.setLocalBindAddress("127.0.0.3");
        c.setBroadcastAddress("127.255.255.255");
        c.setTimeout(1000);
        return c;
    }

    /**
     * The arguments after id, deviceId and deviceName for saveLocalDevice; %d fills in the port.
     * With 70000 the save is refused with port messages, and with 47808 it is accepted.
     */
    static final String SAVE_ARGS = "\"ip\", \"127.0.0.5\", \"127.255.255.255\", 8, %d, null, 9600, 0, 1, 0, 1000, 5000, 5, 2,"
            + " 127, 1, 20, false, 1000, null, null, \"\", 47808, 300]";

    @Test
    public void localDeviceDwrListsSavesValidatesAndDeletes() throws Exception {
        // The four configurations from config.json; this test ends with the list back at four.
        assertEquals(4, dwr("LocalDeviceDwr/init", "[]").path("data").path("devices").size());
        // An empty id asks for a new configuration. deviceId -1 and port 70000 give the three
        // messages checked next, and nothing is saved.
        JsonNode bad = dwr("LocalDeviceDwr/saveLocalDevice", "[\"\", -1, \"E\", " + String.format(SAVE_ARGS, 70000));
        assertEquals("[port: Illegal value, port: Illegal value, deviceId: Illegal value]",
                messages(bad));
        // The reply carries the id given to the new configuration, which the following calls use.
        String id = dwr("LocalDeviceDwr/saveLocalDevice", "[\"\", 1005, \"E\", " + String.format(SAVE_ARGS, 47808))
                .path("data").path("device").path("id").asText();
        assertEquals("127.0.0.5", LocalDeviceDwr.getLocalDevice(id).getLocalBindAddress());
        // Foreign device registration needs a saved configuration, and "nope" is not a stored id.
        assertEquals("[foreignDeviceRegistrationStatus: Save the local device first]",
                messages(dwr("LocalDeviceDwr/sendForeignDeviceRegistration", "[\"nope\", \"127.0.0.9\", 47808, 300]")));
        assertEquals("[]", messages(dwr("LocalDeviceDwr/sendForeignDeviceRegistration", "[\"" + id + "\", \"127.0.0.9\", 47808, 300]")));
        // Deleting the new configuration brings the list back to the four from config.json.
        assertEquals(4, dwr("LocalDeviceDwr/deleteLocalDevice", "[\"" + id + "\"]").path("data").path("devices").size());

        // Saving a configuration restarts the data sources that run on it.
        int ds = DataSourceDao.getInstance().getByXid("DS_B").getId();
        Object running = Common.runtimeManager.getRunningDataSource(ds);
        // Re-saving ip-b with its config.json values leaves its network as it was, yet DS_B is
        // restarted and shows up as a new running object.
        dwr("LocalDeviceDwr/saveLocalDevice", "[\"ip-b\", 1002, \"B\", \"ip\", \"127.0.0.2\", \"127.255.255.255\", 8, 47808,"
                + " null, 9600, 0, 1, 0, 1000, 5000, 5, 2, 127, 1, 20, false, 1000, null, null, \"\", 47808, 300]");
        assertNotSame(running, Common.runtimeManager.getRunningDataSource(ds));
    }

    @Test
    public void localDevicesAreImportedAndExported() throws Exception {
        // Four entries: a valid MS/TP device, one with an empty comm port and station 300, an IP
        // device on ip-b's bind address, and one with no id. The reply has one line per outcome,
        // with two lines for the entry that fails two checks.
        JsonNode result = call("POST", "/rest/v1/emport", "{\"BACnetLocalDevices\": [{\"id\": \"mstp-1\", \"type\": \"mstp\", "
                + "\"deviceId\": 2001, \"commPortId\": \"COM7\"}, {\"id\": \"bad\", \"type\": \"mstp\", \"commPortId\": \"\", "
                + "\"thisStation\": 300}, {\"id\": \"ip-c\", \"type\": \"ip\", \"localBindAddress\": \"127.0.0.2\"}, "
                + "{\"type\": \"ip\"}]}");
        assertEquals("[\"BACnet local device 'mstp-1': added\",\"BACnet local device 'bad': commPortId: Required\","
                + "\"BACnet local device 'bad': thisStation: Invalid value\",\"BACnet local device 'ip-c': type: "
                + "Another local device already uses this network (port and bind address, or comm port)\","
                + "\"The id of a BACnet local device is missing\"]", result.toString());
        JsonNode exported = call("GET", "/rest/v1/emport", null).path("BACnetLocalDevices");
        // Index 4 is the fifth entry, mstp-1, added after the four from config.json.
        assertEquals("COM7", exported.get(4).path("commPortId").asText());
        // Keeps only the first four configurations, so the imported mstp-1 does not stay for other
        // tests.
        LocalDeviceDwr.saveLocalDevices(LocalDeviceDwr.getLocalDevices().subList(0, 4));
    }

    @Test
    public void localDeviceFactorySharesOneDevicePerNetwork() throws Exception {
        // Two clients with different ids on the same network get the same LocalDevice object.
        LocalDevice a = LocalDeviceFactory.getLocalDevice(client("c1"), null);
        assertSame(a, LocalDeviceFactory.getLocalDevice(client("c2"), null));
        // One release out of two gets leaves the device open; it can still read the objectName "A"
        // of device 1001 through the publisher.
        LocalDeviceFactory.releaseLocalDevice(a, null);
        assertEquals("A", RequestUtils.sendReadPropertyAllowNull(a, a.getRemoteDeviceBlocking(1001),
                new ObjectIdentifier(ObjectType.device, 1001), PropertyIdentifier.objectName).toString());
        LocalDeviceFactory.releaseLocalDevice(a, null);
        // The second release closes the device, so a broadcast from it throws.
        assertThrows(RuntimeException.class, () -> a.sendGlobalBroadcast(new WhoIsRequest()));

        // An MS/TP device holds its comm port while it is in use.
        LocalDeviceConfig mstp = new LocalDeviceConfig();
        mstp.setType(LocalDeviceConfig.Type.mstp);
        mstp.setCommPortId("COM9");
        LocalDevice m = LocalDeviceFactory.getLocalDevice(mstp, null);
        assertTrue(Common.serialPortManager.portOwned("COM9"));
        LocalDeviceFactory.releaseLocalDevice(m, null);
        assertTrue(!Common.serialPortManager.portOwned("COM9"));
    }

    @Test
    public void whoIsFindsThePublishersDevice() throws Exception {
        // The Who-Is only starts discovery on ip-b and answers "OK". The replies are fetched with
        // whois-update, polled until device 1001 shows up with its name and the MAC made of ip-a's
        // bind address and port.
        assertEquals("OK", new String(request("POST", "/rest/v1/bacnet_discovery/whois/ip-b", null).getInputStream()
                .readAllBytes(), StandardCharsets.UTF_8));
        await(() -> {
            try {
                return call("POST", "/rest/v1/bacnet_discovery/whois-update", null).toString()
                        .contains("{\"instanceNumber\":1001,\"name\":\"A\",\"networkNumber\":0,\"mac\":\"127.0.0.1:47808\"");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // An unknown configuration id gives status 500, with the reason in the "errors" header
        // rather than in the body.
        HttpURLConnection unknown = request("POST", "/rest/v1/bacnet_discovery/whois/nope", null);
        assertEquals(500, unknown.getResponseCode());
        assertEquals("BACnet discovery failed: The local device configuration was not found", unknown.getHeaderField("errors"));
    }

    @Test
    public void objectListIsReadAndExportedToExcel() throws Exception {
        // The remote device to scan; %s is its MAC, the address and port of device 1001.
        String device = "{\"remoteDeviceId\": 1001, \"networkNumber\": 0, \"mac\": \"%s\"}";
        // Only a user who may edit data sources opens a local device to scan.
        HttpURLConnection refused = request("user:user", "POST", "/rest/v1/bacnet_discovery/object-list/ip-b",
                String.format(device, "127.0.0.1:47808"));
        assertEquals(500, refused.getResponseCode());
        assertEquals("BACnet discovery failed: User user may not edit data sources", refused.getHeaderField("errors"));
        // A malformed MAC is refused with a message that has an empty context key.
        assertEquals("[: Invalid MAC address]", messages(call("POST", "/rest/v1/bacnet_discovery/object-list/ip-b",
                String.format(device, "127.0.0:x"))));
        // The scan runs on the server while object-list-update is polled until it reports done.
        call("POST", "/rest/v1/bacnet_discovery/object-list/ip-b", String.format(device, "127.0.0.1:47808"));
        JsonNode update;
        do
            update = call("POST", "/rest/v1/bacnet_discovery/object-list-update", null).path("data");
        while (!update.path("done").asBoolean());
        // The list id joins the device instance and network number, 1001 and 0. It also names the
        // spreadsheet fetched below.
        assertEquals("1001-0", update.path("listId").asText());
        // Five objects: the four points PUB_A publishes and the device object itself.
        assertEquals("[analogValue 1 Y 3, analogValue 2 X 3, characterstringValue 3 S 4, characterstringValue 4 T 4, "
                + "device 1001 A 3]", objects(update.path("deviceObjects")));

        HttpURLConnection xlsx = request("GET", "/bacnet/data/1001-0.xlsx", null);
        try (XSSFWorkbook wb = new XSSFWorkbook(xlsx.getInputStream())) {
            assertEquals("Device objects", wb.getSheetName(0));
            assertEquals("Object name", wb.getSheetAt(0).getRow(0).getCell(6).getStringCellValue());
            // One header row plus one row per object: 1 + 5 = 6.
            assertEquals(6, wb.getSheetAt(0).getPhysicalNumberOfRows());
        }
        // An unknown list id gives 204 rather than an error status.
        assertEquals(204, request("GET", "/bacnet/data/9-9.xlsx", null).getResponseCode());
    }

    static String objects(JsonNode beans) {
        List<String> list = new ArrayList<>();
        // One "type instance name dataTypeId" entry per object, in the order the server sends
        // them.
        beans.forEach(b -> list.add(b.path("objectTypeDescription").asText() + " " + b.path("instanceNumber").asInt() + " "
                + b.path("objectName").asText() + " " + b.path("dataTypeId").asInt()));
        return list.toString();
    }

    @Test
    public void pointsAreCreatedFromDiscoveredObjects() throws Exception {
        // Loads the DS_B edit page before the DWR calls; only the response code is read, which is
        // enough to make the request run.
        request("GET", "/data_source_edit.shtm?dsid=" + DataSourceDao.getInstance().getByXid("DS_B").getId(), null)
                .getResponseCode();
        String bean = "{\"objectTypeId\": %d, \"objectTypeDescription\": \"t\", \"instanceNumber\": 5, \"dataTypeId\": 1, "
                + "\"unitsDescription\": [\"off\", \"on\"], \"objectName\": \"%s\"}";
        // Three objects at instance 5: "Made" with object type id 5, "Bad" with 999, and "Never"
        // again with 5. The trailing true matches the settable flag checked on Made below.
        dwr("BACnetEditDwr/createPointsFromObjects", "[1001, [" + String.format(bean, 5, "Made") + ", "
                + String.format(bean, 999, "Bad") + ", " + String.format(bean, 5, "Never") + "], true]");
        JsonNode update;
        do
            update = dwr("BACnetEditDwr/createPointsFromObjectsUpdate", "[]").path("data");
        while (!update.path("done").asBoolean());
        // The run stops at Bad and keeps its message. Progress is 1 of 3 objects, 100 * 1 / 3 =
        // 33, and Never, which comes after Bad, is not created.
        assertEquals("Bad: objectTypeId Invalid value", update.path("message").asText());
        assertEquals(33, update.path("progress").asInt());
        List<String> names = new ArrayList<>();
        DataPointDao.getInstance().getAll().forEach(dp -> names.add(dp.getName()));
        assertTrue(names.contains("Made") && !names.contains("Never"));
        // names follows the order of getAll(), so the index found for Made picks its data point
        // from a second getAll().
        BACnetPointLocatorVO<?> made = DataPointDao.getInstance().getAll().get(names.indexOf("Made")).getPointLocator();
        // Object type 5 and instance 5 come from the bean, data type 1 from its dataTypeId, and
        // settable from the last argument.
        assertEquals("5 5 1 true", made.getObjectTypeId() + " " + made.getObjectInstanceNumber() + " "
                + made.getDataTypeId() + " " + made.isSettable());
    }

    @Test
    public void dataSourceReadsWritesAtItsPriorityAndRelinquishes() throws Exception {
        // Setting X writes analogValue 1 of device 1001, the published Y. So data point Y becomes
        // 12.5, and X and Y, which both read that object, end at 12.5.
        call("PUT", "/rest/v1/point-values/X", "{\"value\": \"12.5\"}");
        await(() -> value("Y") == 12.5 && value("X") == 12.5);
        // Relinquishing X clears its write at priority 8, and both points then read 0.
        Common.runtimeManager.relinquish(DataPointDao.getInstance().getByXid("X").getId());
        await(() -> value("Y") == 0 && value("X") == 0);

        // Update period 0 and an empty localDeviceConfig are both refused, and the stored poll
        // period of 200 milliseconds is left unchanged.
        JsonNode invalid = dwr("BACnetEditDwr/saveDataSource", "[{\"xid\": \"DS_B\", \"name\": \"B\"}, 0, 2, \"\", 60]");
        assertEquals("[updatePeriods: Must be greater than zero, localDeviceConfig: Required]", messages(invalid));
        assertEquals("{\"periods\":200,\"type\":\"MILLISECONDS\"}", call("GET", "/rest/v1/data-sources/DS_B", null)
                .path("pollPeriod").toString());
        // encodableToValue refuses a CharacterString for a NUMERIC point and names both the value
        // and the point in the message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> BACnetDataSourceRT.encodableToValue(new CharacterString("on"), DataTypes.NUMERIC, "P"));
        assertEquals("The value on of point P is not a NUMERIC value", e.getMessage());
    }

    @Test
    public void mstpDataSourceReadsAStationOnAnotherPortOfItsLine() throws Exception {
        // M reads analogValue 1 of device 2001, PUB_M's copy of Y on the MS/TP line, so X's write
        // to Y reaches M through the other network.
        call("PUT", "/rest/v1/point-values/X", "{\"value\": \"4.5\"}");
        await(() -> value("M") == 4.5);
        Common.runtimeManager.relinquish(DataPointDao.getInstance().getByXid("X").getId());
        await(() -> value("M") == 0);
    }

    @Test
    public void publisherPublishesValuesAndTakesWrites() throws Exception {
        // Client 3001 writes directly to the publisher's device 1001.
        LocalDevice c = LocalDeviceFactory.getLocalDevice(client("c3"), null);
        try {
            RemoteDevice a = c.getRemoteDeviceBlocking(1001);
            ObjectIdentifier x = new ObjectIdentifier(ObjectType.analogValue, 2);
            // Writing analogValue 2, the published X, at priority 5 sets data point X. X in turn
            // writes analogValue 1, so Y becomes 7 as well; the next wait reads the value back
            // from the object.
            c.send(a, new WritePropertyRequest(x, PropertyIdentifier.presentValue, null, new Real(7), new UnsignedInteger(5))).get();
            await(() -> value("X") == 7 && value("Y") == 7);
            await(() -> read(c, a, x).equals(new Real(7)));
            // A Null write at the same priority 5 relinquishes it, and X drops back to 0.
            c.send(a, new WritePropertyRequest(x, PropertyIdentifier.presentValue, null, Null.instance, new UnsignedInteger(5))).get();
            await(() -> value("X") == 0);

            // A write of another property than the present value leaves the point as it is.
            int s = DataPointDao.getInstance().getByXid("S").getId();
            // Waits for S's first value, so the check below has a value to compare.
            await(() -> Common.runtimeManager.getDataPoint(s).getPointValue() != null);
            // characterstringValue 3 is S's published object. Writing its objectName must leave
            // S's value at the empty string it reads from T's object.
            c.send(a, new WritePropertyRequest(new ObjectIdentifier(ObjectType.characterstringValue, 3),
                    PropertyIdentifier.objectName, null, new CharacterString("S"), null)).get();
            // There is no event to wait for when a change should not happen, so a fixed pause
            // gives a wrong update time to show.
            Thread.sleep(500);
            assertEquals("", Common.runtimeManager.getDataPoint(s).getPointValue().getValue().getStringValue());
        } finally {
            LocalDeviceFactory.releaseLocalDevice(c, null);
        }

        // Loads the PUB_A edit page, so the user holds the publisher that saveBACnetPublisher
        // casts and fills.
        request("GET", "/publisher_edit.shtm?pid=" + PublisherDao.getInstance().getPublisher("PUB_A").getId(), null)
                .getResponseCode();
        int y = DataPointDao.getInstance().getByXid("Y").getId();
        // Object type id 3 is refused for Y. The message names the object "Y" and the point's
        // extended name "B - Y".
        assertEquals("[points: The object type of Y does not fit point B - Y]", messages(dwr("BACnetPublisherDwr/saveBACnetPublisher",
                "[\"A\", \"PUB_A\", true, [{\"dataPointId\": " + y + ", \"instanceNumber\": 1, \"objectName\": \"Y\", "
                        + "\"objectTypeId\": 3}], \"ip-a\"]")));
    }

    static Encodable read(LocalDevice c, RemoteDevice d, ObjectIdentifier oid) {
        try {
            // Wraps the checked exceptions, so read can be used inside an await condition.
            return RequestUtils.sendReadPropertyAllowNull(c, d, oid, PropertyIdentifier.presentValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Start of a typed JSON value: "javaType" holds the bacnet4j class name, and each use appends
     * the rest of that name.
     */
    static final String T = "{\"javaType\": \"com.serotonin.bacnet4j.type.";

    /** A read or write request to device 1001, object analogValue 1, from a device at 127.0.0.4. */
    static JsonNode properties(String type, String properties) throws Exception {
        return call("POST", "/rest/v2/bacnet/properties", "{\"type\": \"" + type + "\", \"config\": {\"type\": \"ip\", "
                + "\"deviceId\": 3002, \"localBindAddress\": \"127.0.0.4\", \"broadcastAddress\": \"127.255.255.255\", "
                + "\"port\": 47808, \"timeout\": 1000}, \"devices\": [{\"remoteDeviceNumber\": 1001, \"objects\": [{\"oid\": " + T
                + "primitive.ObjectIdentifier\", \"objectType\": " + T + "enumerated.ObjectType\", \"value\": "
                + "\"analogValue\"}, \"instanceNumber\": 1}, \"properties\": [" + properties + "]}]}]}");
    }

    static String name(String javaType, String value) {
        // Builds one objectName entry of the given class. With a value it also carries a
        // CharacterString; with null it is closed after the property identifier, as a bare
        // reference.
        return T + javaType + "\", \"propertyIdentifier\": " + T + "enumerated.PropertyIdentifier\", \"value\": "
                + "\"objectName\"}" + (value == null ? "}" : ", \"value\": " + T + "primitive.CharacterString\", "
                + "\"value\": \"" + value + "\"}}");
    }

    @Test
    public void restReadsAndWritesPropertiesInJson() throws Exception {
        // Writes objectName "Y2" and reads it back as a typed CharacterString. Then it writes "Y"
        // back so that the published object keeps its name.
        assertTrue(properties("WRITE_PROPERTIES", name("constructed.PropertyValue", "Y2")).path("success").asBoolean());
        assertEquals("{\"javaType\":\"com.serotonin.bacnet4j.type.primitive.CharacterString\",\"encoding\":0,\"value\":\"Y2\"}",
                properties("READ_PROPERTIES", name("constructed.PropertyReference", null)).findValue("properties").get(0)
                        .path("value").toString());
        properties("WRITE_PROPERTIES", name("constructed.PropertyValue", "Y"));

        // An MS/TP config with an empty comm port, a negative remoteInstanceTimeout and no devices
        // gives three validation messages, in that order.
        JsonNode invalid = call("POST", "/rest/v2/bacnet/properties", "{\"type\": \"READ_PROPERTIES\", \"config\": "
                + "{\"type\": \"mstp\", \"commPortId\": \"\"}, \"remoteInstanceTimeout\": -1}");
        assertEquals("[{\"property\":\"commPortId\",\"message\":\"Required\"},{\"property\":\"remoteInstanceTimeout\","
                + "\"message\":\"Cannot be negative\"},{\"property\":\"devices\",\"message\":\"Invalid value\"}]",
                invalid.path("validationMessages").toString());
        // An enumerated value inside a PriorityValue is written under an "enumerated" key.
        assertTrue(RestConfiguration.MAPPER.writeValueAsString(new PriorityValue(BinaryPV.active)).contains("\"enumerated\""));
        IpLocalDeviceConfigModel ip = new IpLocalDeviceConfigModel();
        ip.setForeignBBMDAddress("127.0.0.9");
        // An IP config model survives a round trip through the shared MAPPER, keeping its subclass
        // and its foreign BBMD address.
        assertEquals("127.0.0.9", ((IpLocalDeviceConfigModel) RestConfiguration.MAPPER.readValue(
                RestConfiguration.MAPPER.writeValueAsString(ip), LocalDeviceConfigModel.class)).getForeignBBMDAddress());
    }

    @Test
    public void scriptableListenerHandsTheDeviceEventsToItsHandlers() throws Exception {
        ScriptableDeviceEventListener listener = new ScriptableDeviceEventListener();
        List<String> events = new ArrayList<>();
        listener.registerIAmReceivedHandler(d -> events.add("I-Am " + d.getInstanceNumber()));
        listener.registerPropertyWrittenHandler((from, obj, pv) -> events.add("written " + pv.getValue()));
        // Device B is taken with the listener and released at the end with that same listener.
        LocalDevice b = LocalDeviceFactory.getLocalDevice(LocalDeviceDwr.getLocalDevice("ip-b"), listener);
        LocalDevice c = LocalDeviceFactory.getLocalDevice(client("c4"), null);
        try {
            // Device 1001 answers B's Who-Is, and its I-Am reaches the registered I-Am handler.
            b.sendGlobalBroadcast(new WhoIsRequest());
            RemoteDevice rb = c.getRemoteDeviceBlocking(1002);
            WritePropertyRequest write = new WritePropertyRequest(rb.getObjectIdentifier(), PropertyIdentifier.objectName,
                    null, new CharacterString("B"), null);
            // Without an allow handler every write is refused.
            BACnetErrorException refused = assertThrows(BACnetErrorException.class, () -> c.send(rb, write).get());
            assertEquals("writeAccessDenied", refused.getError().getErrorCode().toString());
            // Once an allow handler accepts every write, the same write goes through and reaches
            // the written handler.
            listener.registerAllowPropertyWriteHandler((from, obj, pv) -> true);
            c.send(rb, write).get();
            await(() -> events.contains("I-Am 1001") && events.contains("written B"));
        } finally {
            LocalDeviceFactory.releaseLocalDevice(c, null);
            LocalDeviceFactory.releaseLocalDevice(b, listener);
        }
    }
}
