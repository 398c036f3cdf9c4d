/*
 * Starts one SNMP device server, an HTTP feed, a controller and an updater once for all tests.
 * Each test then drives agent 100 by pushing tasks to the controller and checking the text the
 * updater uploads back. Every check goes through await, which matches uploads by kind, text and a
 * number above a given one, so each test reads only what was uploaded after its own run started.
 * The static fields hold this shared state, and a test that changes the controller file restores
 * it, since test order is not fixed.
 */
package com.lanvovel.updater.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.stubs.snmp.SnmpDeviceStandIn;
import com.lanvovel.updater.UpdaterContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent 100 run now by the updater as the program runs it, with its children 101, 102, 1070101
 * and 1070102, against the controller stand-in and the SNMP device stand-in (the example walks of
 * two LLDP neighbours on 127.0.0.1 and 127.0.0.2).
 */
@Timeout(180)
class SnmpAgentsJobTest {

    /**
     * How long await waits for one matching upload.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);
    private static final String RUN_NOW = "<agent><id>100</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>";
    /**
     * Substituted for the first %s of configXml; the wrong-community test replaces public in it.
     */
    private static final String CREDENTIALS = "[{\"name\":\"lab\",\"version\":1,\"community\":\"public\"}]";

    @TempDir
    static Path dir;
    static Path config;
    static String configXml;
    static SnmpDeviceStandIn devices;
    static HttpServer feed;
    static ControllerStandIn controller;
    static UpdaterContext updater;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        devices = new SnmpDeviceStandIn("public", null);
        // Port 0 lets the server choose; the chosen port goes into every network row of list 1.
        port = devices.start(Path.of("../stubs/snmp/walks"), 0);
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/devices.csv", ex -> {
            // One IPv4 row and one IPv6 row; the full scan test finds the first in agent 101's
            // list and the second in agent 102's.
            byte[] body = "10.0.0.9,127.0.0.9,161,lab,Remote,router,by hand\n2001:db8::9,127.0.0.10,161,lab,Remote,router,v6\n"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        feed.start();
        String url = "http://127.0.0.1:" + feed.getAddress().getPort() + "/devices.csv";
        configXml = """
                <controller><user>updater</user><password>pw</password>
                <snmpCredentials>%s</snmpCredentials>
                <updater><id>7</id>
                  <agent><id>100</id><cronExpr>0 0 1 1 *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>
                    <status>ENABLED</status>%s
                    <watchList><id>2</id><dataSet><id>12</id><total>2</total></dataSet></watchList>
                    <watchList><id>3</id><dataSet><id>13</id><total>1</total></dataSet></watchList>
                    <watchList><id>4</id><dataSet><id>14</id><total>0</total></dataSet></watchList>
                    <watchList><id>5</id><dataSet><id>15</id><total>0</total></dataSet></watchList>
                    <watchList><id>6</id><dataSet><id>16</id><total>2</total></dataSet></watchList></agent>
                  <agent><id>101</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status></agent>
                  <agent><id>102</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status></agent>
                  <agent><id>1070101</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status></agent>
                  <agent><id>1070102</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status></agent>
                </updater>
                <dataSet agentId="100" id="12">
                  <dataRecord><value>0</value><value>pen = = 9</value><value>Broken</value><value></value><value>0</value></dataRecord>
                  <dataRecord><value>0</value><value>pen = 9 and sysdescr matches "IOS"</value><value>Cisco IOS</value><value>switch</value><value>0</value></dataRecord>
                </dataSet>
                <dataSet agentId="100" id="13">
                  <dataRecord><value>10.1.1.2</value><value>127.0.0.2</value><value>exporter of dist2</value></dataRecord>
                </dataSet>
                <dataSet agentId="100" id="16">
                  <dataRecord><value>127.0.0.1</value><value>core</value><value></value><value>0</value></dataRecord>
                  <dataRecord><value>127.0.0.2</value><value>middle</value><value></value><value>0</value></dataRecord>
                </dataSet>
                </controller>""".formatted("%s", params("Full scan", url));
        config = dir.resolve("controller.xml");
        Files.writeString(config, configXml.formatted(CREDENTIALS));
        Path trust = dir.resolve("trust.p12");
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = controller.startUpdater(dir.resolve("cacerts.p12"));
        // Blocks until the updater uploads an updater-edfn1 text naming agent 1070102, the last
        // agent in the file, so no test starts earlier.
        await("updater-edfn1", "<id>1070102</id>", 0);
    }

    @AfterAll
    static void stop() throws IOException {
        // Each part is stopped only if it was created, so a failure partway through start still
        // lets the others shut down; the updater, started through the controller, stops first.
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (feed != null) {
            feed.stop(0);
        }
        if (devices != null) {
            devices.close();
        }
    }

    /**
     * The custom parameters of agent 100 and its list 1 (the networks) in this mode.
     */
    private static String params(String mode, String url) {
        // Parameter ids run from 1 to 15 in array order; the first two carry the feed URL and the
        // third the mode.
        StringBuilder xml = new StringBuilder();
        String[] values = {url, url, mode, "10", "1", "1000", "1", "0", "10000", "1", "0", "1", "1", "0", "INFO"};
        for (int i = 0; i < values.length; i++) {
            xml.append("<customParam><id>").append(i + 1).append("</id><value>").append(values[i])
                    .append("</value></customParam>");
        }
        // The seed row differs from the range row only in its address and in its fifth value,
        // which is 1 instead of 0.
        String seed = "<dataRecord><value>127.0.0.1</value><value>" + port
                + "</value><value>lab</value><value></value><value>1</value><value>0</value></dataRecord>";
        String range = "<dataRecord><value>" + (mode.equals("Full scan") ? "127.0.0.1 - 127.0.0.2" : "127.0.0.0/24")
                + "</value><value>" + port + "</value><value>lab</value><value></value><value>0</value><value>0</value>"
                + "</dataRecord>";
        return xml + "<watchList><id>1</id><dataSet><id>11</id><total>2</total>"
                + (mode.equals("Full scan") ? range : seed + range) + "</dataSet></watchList>";
    }

    private static Upload await(String kind, String content, int after) throws InterruptedException {
        // Matches only uploads numbered above after, of the given kind, whose text contains
        // content; an empty content matches any text.
        Upload upload = controller.awaitUpload(u -> u.number() > after && u.kind().equals(kind)
                && u.text().contains(content), WAIT);
        // A null upload fails the test with a message naming the kind and the text looked for.
        assertNotNull(upload, kind + " with " + content);
        return upload;
    }

    /**
     * Configures agent 100 (mode, list 1), runs it now and waits for its end.
     *
     * @return the number of the upload that says it runs
     */
    private static int runNow(String mode, String url) throws InterruptedException {
        // The run is pushed only after the configuration task is answered. The 201 and 200
        // responses are each searched for after the previous step's upload number, so answers from
        // earlier runs of agent 100 are not taken.
        long task = controller.pushTask("<agent><id>100</id><enabled>true</enabled><updaterId>7</updaterId>"
                + "<status>ENABLED</status>" + params(mode, url) + "</agent>");
        int configured = await("taskResponse", "<taskId>" + task + "</taskId>", 0).number();
        controller.pushTask(RUN_NOW);
        int running = await("taskResponse", "<agentId>100</agentId><code>201</code>", configured).number();
        await("taskResponse", "<agentId>100</agentId><code>200</code>", running);
        // Returned so the caller reads only lists uploaded after this run started.
        return running;
    }

    @Test
    void fullScanPublishesThePreviewsDeviceListsAndTheLldpConnection() throws Exception {
        // Searched from upload 0, so messages sent while the startup configuration was loaded also
        // count.
        await("message", "classification rule 1 can't be parsed: Encountered", 0);
        await("message", "device tier override row 2: unknown tier \"middle\"", 0);
        String url = "http://127.0.0.1:" + feed.getAddress().getPort() + "/devices.csv";
        int after = runNow("Full scan", url);

        // Data set 14 lists each found sysObjectID with its enterprise name and number, Cisco's
        // before Juniper's.
        assertEquals("\"1.3.6.1.4.1.9.1.1208\",\"ciscoSystems\",\"9\"\n"
                + "\"1.3.6.1.4.1.2636.1.1.1.2.132\",\"Juniper Networks, Inc.\",\"2636\"\n",
                await("dataset-agent100-ds14", "", after).text());
        String preview = await("dataset-agent100-ds15", "", after).text();
        assertTrue(preview.startsWith("\"127.0.0.1\",\"" + port + "\",\"lab\",\"Up\",\"Cisco IOS\",\"switch\",\"core\""),
                preview);
        assertTrue(preview.contains("\"127.0.0.2\",\"" + port + "\",\"lab\",\"Up\",\"Distribution\",\"switch\""), preview);

        // remote rows first; the exporter IP override gives dist2's exporter
        assertEquals("10.0.0.9,127.0.0.9,161,lab,Remote,router,by hand\n"
                + "127.0.0.1,127.0.0.1," + port + ",lab,Cisco IOS,switch,\"sysObjectId=1.3.6.1.4.1.9.1.1208 "
                + "sysName=\"\"core1\"\" sysLocation=\"\"Lab rack 1\"\"\"\n"
                + "10.1.1.2,127.0.0.2," + port + ",lab,Distribution,switch,\"sysObjectId=1.3.6.1.4.1.2636.1.1.1.2.132 "
                + "sysName=\"\"dist2\"\" sysLocation=\"\"Lab rack 2\"\"\"\n",
                await("watchlist-agent101", "", after).text());
        // Only the IPv6 feed row reaches agent 102.
        assertEquals("2001:db8::9,127.0.0.10,161,lab,Remote,router,v6\n", await("watchlist-agent102", "", after).text());
        String reported = await("watchlist-agent1070101", "", after).text();
        assertTrue(reported.startsWith("\"127.0.0.1\",\"Cisco IOS\",\"switch\",\"core\",\"1.3.6.1.4.1.9.1.1208\","
                + "\"core1\",\"Lab rack 1\",\"bridge,router\",\"Up\","), reported);
        assertTrue(reported.contains("\"dist2\",\"Lab rack 2\",\"bridge,router\",\"Up\","), reported);
        assertTrue(reported.endsWith(",\"10.1.1.2\"\n"), reported);
        String connections = await("watchlist-agent1070102", "", after).text();
        // One LLDP link runs from core1's port Gi1/0/1 to dist2, whose tier reads access rather
        // than the rejected middle.
        assertTrue(connections.contains("\"127.0.0.1\",\"switch\",\"core\",\"core1\",\"127.0.0.1\",\"1\",\"Gi1/0/1\","
                + "\"127.0.0.2\",\"switch\",\"access\",\"dist2\",\"127.0.0.2\",\"1\",\"LLDP\""), connections);
    }

    @Test
    void topologyTraversalFindsTheNeighbourOfTheSeed() throws Exception {
        int after = runNow("Topology traversal", "");
        String reported = await("watchlist-agent1070101", "", after).text();
        assertTrue(reported.contains("\"dist2\",\"Lab rack 2\",\"bridge,router\",\"Up\","), reported);
        // Exactly two rows, one of them dist2's, although the /24 also covers other addresses.
        assertEquals(2, reported.lines().count(), reported);
    }

    @Test
    void aWrongCommunityLeavesTheDevicesUnresponsive() throws Exception {
        // The controller file is rewritten with community wrong. The finally block puts public
        // back, because the other tests share this controller and may run afterwards.
        Files.writeString(config, configXml.formatted(CREDENTIALS.replace("public", "wrong")));
        try {
            int after = runNow("Full scan", "");
            String preview = await("dataset-agent100-ds15", "", after).text();
            assertTrue(preview.startsWith("\"127.0.0.1\",\"" + port + "\",\"lab\",\"Unresponsive\""), preview);
            assertTrue(preview.contains("Authorization error"), preview);
        } finally {
            Files.writeString(config, configXml.formatted(CREDENTIALS));
        }
    }
}
