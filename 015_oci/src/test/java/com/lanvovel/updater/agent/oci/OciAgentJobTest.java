/*
 * Runs agent 105010 end to end inside the updater, against local controller and OCI servers, and
 * reads what the controller receives. The OCI server is loaded from its data file. The
 * controller's configuration enables the agent with four watch lists, a profile row in data set
 * 41, and the three child agents 1006226 to 1006228. The test first waits for the inventory data
 * sets, then pushes the streams row back with Enabled set, and waits for IPFIX sets. It then
 * starts an immediate run to get the instance and route watch lists and the consumer-group offset.
 * Last, it pushes a profile whose key file is missing. The servers and the updater are static,
 * started once and stopped in reverse order.
 */
package com.lanvovel.updater.agent.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.stubs.oci.OciStandIn;
import com.lanvovel.updater.UpdaterContext;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent 105010 and its children run by the updater as the program runs them, against the
 * controller and OCI stand-ins on loopback, with the stand-in's example data.
 */
@Timeout(180)
class OciAgentJobTest {

    /**
     * Each wait for an upload or collector line gives up after 30 s, and the assertNotNull that
     * follows then fails.
     */
    private static final Duration WAIT = Duration.ofSeconds(30);
    private static final String STREAM = "ocid1.stream.oc1.phx.flowlogs";

    @TempDir
    static Path dir;
    static OciStandIn oci;
    static ControllerStandIn controller;
    static UpdaterContext updater;

    /**
     * The cron expression fires only once a year, so within the 180 s limit runs come from pushed
     * tasks rather than from the schedule.
     */
    private static String agent(int id, String inner) {
        return "<agent><id>" + id + "</id><cronExpr>0 0 1 1 *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>"
                + "<status>ENABLED</status>" + inner + "</agent>";
    }

    /**
     * One row of seven values whose fifth is the private-key path. Passing the path in lets the
     * last step swap in a file that does not exist.
     */
    private static String profile(String keyFile) {
        return "<dataRecord><value>lab</value><value>ocid1.tenancy.oc1..lab</value><value>ocid1.user.oc1..admin"
                + "</value><value>11:22</value><value>" + keyFile + "</value><value></value><value>us-phoenix-1</value>"
                + "</dataRecord>";
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes a free port, and getPort() reads it back for the endpoint property on the
        // next line.
        oci = new OciStandIn(0, Path.of("../stubs/oci/conf/oci-data.json"), dir.resolve("oci-key.pem"), 2).start();
        // This must be set before the updater starts, so that its OCI clients are built against
        // the local server.
        System.setProperty("ociEndpoint", "http://127.0.0.1:" + oci.getPort());
        // this is no cloud host: the instance-principal probe (once per JVM) is taken as done
        Field probed = OciClient.class.getDeclaredField("instanceChecked");
        probed.setAccessible(true);
        // The field is static, so null is passed as the target object. It is set before the
        // updater starts so that its first client sees the probe as already done.
        probed.set(null, true);
        Path config = dir.resolve("controller.xml");
        // ipfixPort 0 leaves the collector port to the controller. Only data set 41 gets a row,
        // and the other watch lists start empty.
        Files.writeString(config, "<controller><user>updater</user><password>pw</password>"
                + "<serverConfig><ipfixPort>0</ipfixPort></serverConfig><updater><id>7</id>"
                + agent(105010, "<watchList><id>1</id><dataSet><id>41</id><total>1</total></dataSet></watchList>"
                        + "<watchList><id>2</id><dataSet><id>42</id></dataSet></watchList>"
                        + "<watchList><id>3</id><dataSet><id>43</id></dataSet></watchList>"
                        + "<watchList><id>4</id><dataSet><id>44</id></dataSet></watchList>")
                + agent(1006226, "") + agent(1006227, "") + agent(1006228, "") + "</updater>"
                + "<dataSet agentId=\"105010\" id=\"41\">" + profile(dir.resolve("oci-key.pem").toString())
                + "</dataSet></controller>");
        Path trust = dir.resolve("trust.p12");
        // A 1000 ms heartbeat keeps the controller and the updater exchanging often enough for
        // pushed tasks to arrive well within WAIT.
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = controller.startUpdater(dir.resolve("cacerts.p12"));
    }

    @AfterAll
    static void stop() {
        // Each part is checked for null because start() can fail before all three exist.
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (oci != null) {
            oci.stop();
        }
    }

    /**
     * This waits for the first upload of the given kind whose text contains the fragment, fails
     * with both in the message if none arrives, and returns the full text.
     */
    private static String await(String kind, String content) throws InterruptedException {
        Upload upload = controller.awaitUpload(u -> u.kind().equals(kind) && u.text().contains(content), WAIT);
        assertNotNull(upload, kind + " with " + content);
        return upload.text();
    }

    @Test
    void inventoryDataSetsThenFlowsAsIpfixThenInstancesAndRoutes() throws Exception {
        assertTrue(await("dataset-agent105010-ds42", "app-vcn").contains("\"shared-vcn\",\"172.16.0.0/16\""));
        assertTrue(await("dataset-agent105010-ds43", "\"db\",\"10.0.2.0/24\",\"10.0.2.1\"").contains("\"web\""));
        String streams = await("dataset-agent105010-ds44", STREAM);
        // The streams row ends with the stream name, then Enabled as "0", so no flows are read
        // until it is switched on.
        assertTrue(streams.endsWith(",\"flow-logs\",\"0\"\n"), streams);

        // the user sets Enabled (the last column) of the stream's row to 1
        String[] row = streams.trim().replaceAll("^\"|\"$", "").split("\",\"");
        // Trimming, stripping the outer quotes and splitting on "," turns a line such as "a","b"
        // into [a, b]. Index 9 is the tenth value, the Enabled column.
        row[9] = "1";
        // Only watch list 4 carries a data set, so the edited streams row is the one change
        // pushed.
        controller.pushTask(agent(105010, "<watchList><id>1</id></watchList><watchList><id>2</id></watchList>"
                + "<watchList><id>3</id></watchList><watchList><id>4</id><dataSet><id>44</id><dataRecord><value>"
                + String.join("</value><value>", row) + "</value></dataRecord></dataSet></watchList>"));
        // the five flows of the stream: three IPv4 (template 270), two IPv6 (template 271)
        assertNotNull(controller.collector().await(l -> l.contains("set 270 records 3"), WAIT));
        // 3 IPv4 plus 2 IPv6 records make up the five flows of the stream.
        assertNotNull(controller.collector().await(l -> l.contains("set 271 records 2"), WAIT));

        // cronExpr "now" starts the agent at once instead of waiting for the yearly schedule.
        controller.pushTask("<agent><id>105010</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        String instances = await("watchlist-agent1006226", "web-1");
        assertTrue(instances.contains("\"10.0.1.10\",\"::\",\"198.51.100.10\",\"web-1\",\"web\",\"app-vcn\",\"prod\","
                + "\"lab\",\"us-phoenix-1\""), instances);
        assertTrue(instances.contains("\"0.0.0.0\",\"2001:db8:1:1::10\",\"0.0.0.0\",\"web-1\""), instances);
        assertTrue(instances.contains("\"10.0.2.20\",\"::\",\"0.0.0.0\",\"db-1\""), instances);
        // IPv4 through the local peering gateways, both ways; IPv6 through the DRG
        String routes4 = await("watchlist-agent1006227", "172.16.0.0");
        // Exactly three IPv4 route lines are expected.
        assertEquals(3, routes4.lines().count(), routes4);
        assertTrue(routes4.contains(route("10.0.0.0\",\"10.0.255.255", "subnet.oc1.phx.svc", "vcn.oc1.phx.app")));
        assertTrue(routes4.contains(route("172.16.0.0\",\"172.16.255.255", "subnet.oc1.phx.db", "vcn.oc1.phx.shared")));
        String routes6 = await("watchlist-agent1006228", "2001:db8:2::");
        assertEquals(2, routes6.lines().count(), routes6);
        assertTrue(routes6.contains(route("2001:db8:2::\",\"2001:db8:2:ff:ffff:ffff:ffff:ffff", "subnet.oc1.phx.web",
                "vcn.oc1.phx.shared")));
        // An offset of 5 means the consumer group has moved past all five flows of the stream.
        assertEquals(5, oci.groupOffset(STREAM, "EDFN"));

        // a profile whose key file is missing is reported, and the updater keeps running
        controller.pushTask(agent(105010, "<watchList><id>1</id><dataSet><id>41</id>"
                + profile(dir.resolve("missing.pem").toString()) + "</dataSet></watchList><watchList><id>2</id>"
                + "</watchList><watchList><id>3</id></watchList><watchList><id>4</id></watchList>"));
        await("message", "Could not find private key");
        // keepAlive still succeeding shows that the failed profile did not stop the updater's
        // connection.
        assertTrue(updater.getConnectionService().keepAlive());
    }

    /**
     * Builds the expected text of a route row: the range, then the unsigned decimal hashes of the
     * source subnet OCID and the destination VCN OCID, each with "ocid1." put in front.
     */
    private static String route(String range, String src, String dest) {
        return "\"" + range + "\",\"" + Long.toUnsignedString(OciAgentUtils.getOcidHash("ocid1." + src)) + "\",\""
                + Long.toUnsignedString(OciAgentUtils.getOcidHash("ocid1." + dest)) + "\"";
    }
}
