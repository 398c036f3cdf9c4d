/*
 * Starts a local GCP server and a local controller from the example configuration, lets the
 * controller start the updater, and checks what the GCP agents upload and export. The three tests
 * run in declared order and share the static servers and updater set up once in start: scheduled
 * data sets and IPFIX export first, then a run-now of agent 103010, then a reconfiguration to an
 * unknown project. Each check waits up to WAIT for a matching upload, collector line or
 * acknowledgement.
 */
package com.lanvovel.updater.agent.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.stubs.gcp.GcpStandIn;
import com.lanvovel.updater.UpdaterContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater with the GCP agents, configured as the README's example configures them, against the
 * controller stand-in and the GCP stand-in with the README's example inventory and flow logs.
 */
@Timeout(180)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GcpAgentJobsTest {

    private static final Duration WAIT = Duration.ofSeconds(40);
    private static final String SUBSCRIPTION = "projects/lab-project/subscriptions/flow-logs";
    private static final Path EXAMPLES = Path.of("../stubs/gcp/conf");

    @TempDir
    static Path dir;
    static GcpStandIn gcp;
    static ControllerStandIn controller;
    static UpdaterContext updater;

    @BeforeAll
    static void start() throws Exception {
        // The inventory and flow logs are copied into the temporary directory, and the GCP server
        // reads the inventory from there.
        for (String f : new String[] {"gcp-inventory.json", "gcp-flow-logs.json"}) {
            Files.copy(EXAMPLES.resolve(f), dir.resolve(f));
        }
        Path credentials = dir.resolve("gcp-credentials.json");
        gcp = new GcpStandIn(dir.resolve("gcp-inventory.json"), credentials).start(0, 0);
        // Both properties are set before the controller starts the updater further down, and point
        // at the GCP server's local HTTP and gRPC ports.
        System.setProperty("gcpComputeRootUrl", "http://127.0.0.1:" + gcp.getHttpPort() + "/");
        System.setProperty("gcpPubsubEndpoint", "127.0.0.1:" + gcp.getGrpcPort());
        Path config = dir.resolve("controller-gcp.xml");
        // The example's IPFIX port becomes 0 and its credentials path becomes the file in the
        // temporary directory.
        Files.writeString(config, Files.readString(EXAMPLES.resolve("controller-gcp.xml"))
                .replace("<ipfixPort>4739</ipfixPort>", "<ipfixPort>0</ipfixPort>")
                .replace("conf/gcp-credentials.json", credentials.toString()));
        Path trust = dir.resolve("trust.p12");
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = controller.startUpdater(dir.resolve("cacerts.p12"));
    }

    @AfterAll
    static void stop() {
        // Each part is stopped only if it was created, since start can fail part-way; the updater
        // goes first, then the controller, then GCP.
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (gcp != null) {
            gcp.stop();
        }
    }

    private static Upload await(Predicate<Upload> match) throws InterruptedException {
        Upload upload = controller.awaitUpload(match, WAIT);
        // A null upload means none matched within WAIT; the message lists every upload seen.
        assertNotNull(upload, "no such upload in " + controller.uploads());
        return upload;
    }

    private static Upload await(String kind, String content) throws InterruptedException {
        return await(u -> u.kind().equals(kind) && u.text().contains(content));
    }

    @Test
    @Order(1)
    void scheduledAgentUploadsDataSetsAndExportsTheFlowsAsIpfix() throws Exception {
        assertEquals("\"lab-project\"\n", await("dataset-agent103010-ds31", "lab-project").text());
        // subnets with flow logs only; the exporter IP from the data set, else the range's first IP
        assertEquals("\"6700000000000000001\",\"lab-project\",\"subnet-a\",\"us-central1\",\"10.1.0.0/24\",\"10.1.0.0\"\n"
                + "\"17000000000000000002\",\"lab-project\",\"subnet-b\",\"us-east1\",\"10.2.0.0/24\",\"192.0.2.7\"\n",
                await("dataset-agent103010-ds32", "subnet-a").text());

        // The collector must see templates 258 to 261, options template 514 and two records of it
        // before the flow records are counted.
        assertNotNull(controller.collector().await(l -> l.endsWith("set 2 templates 258,259,260,261"), WAIT));
        assertNotNull(controller.collector().await(l -> l.endsWith("set 3 options templates 514"), WAIT));
        assertNotNull(controller.collector().await(l -> l.endsWith("set 514 records 2"), WAIT));
        // the five flows carry metadata: four IPv4 records (0x104), one IPv6 (0x105)
        Map<String, Integer> records = new HashMap<>();
        Pattern set = Pattern.compile("set (260|261) records (\\d+)");
        // Records of templates 260 and 261 may arrive over several lines, so the predicate adds
        // each line's counts into records and stops once they reach five; the map must then be
        // exactly 4 and 1.
        assertNotNull(controller.collector().await(l -> {
            for (Matcher m = set.matcher(l); m.find();) {
                records.merge(m.group(1), Integer.parseInt(m.group(2)), Integer::sum);
            }
            return records.getOrDefault("260", 0) + records.getOrDefault("261", 0) >= 5;
        }, WAIT), "records: " + records);
        assertEquals(Map.of("260", 4, "261", 1), records);
        // All five flow log messages must be acknowledged on the subscription.
        assertTrue(gcp.pubSub().awaitAcked(SUBSCRIPTION, 5, WAIT));
    }

    @Test
    @Order(2)
    void runNowSavesTheInstancesAndTheRoutesBetweenPeeredVpcs() throws Exception {
        // cronExpr now makes the task run agent 103010 at once.
        controller.pushTask("<agent><id>103010</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        assertEquals("\"10.1.0.2\",\"::\",\"lab-project\",\"web-1\",\"us-central1-a\",\"vpc-a\",\"6700000000000000001\",\"subnet-a\"\n"
                + "\"10.1.0.3\",\"::\",\"lab-project\",\"app-1\",\"us-central1-b\",\"vpc-a\",\"6700000000000000001\",\"subnet-a\"\n"
                + "\"10.2.0.2\",\"::\",\"lab-project\",\"db-1\",\"us-east1-b\",\"vpc-b\",\"17000000000000000002\",\"subnet-b\"\n",
                await("watchlist-agent1006209", "db-1").text());
        assertEquals("10.2.0.0,10.2.0.255,6700000000000000001,17000000000000000002\n"
                + "10.1.0.0,10.1.0.255,17000000000000000002,6700000000000000001\n",
                await("watchlist-agent1006210", "10.").text());
        await("taskResponse", "<agentId>103010</agentId><code>200</code>");
    }

    @Test
    @Order(3)
    void anUnknownProjectAndItsMissingSubscriptionAreReportedAndTheUpdaterGoesOn() throws Exception {
        // Later waits match only uploads with a number above this count, so uploads from earlier
        // tests are not taken for these.
        int before = controller.uploads().size();
        StringBuilder params = new StringBuilder();
        // Custom parameters 1 to 8 in order; the first three are the credentials file, a project
        // that does not exist and the subscription name.
        String[] values = {dir.resolve("gcp-credentials.json").toString(), "no-such-project", "flow-logs", "1", "4", "1",
                "1500", "INFO"};
        for (int i = 0; i < values.length; i++) {
            params.append("<customParam><id>").append(i + 1).append("</id><value>").append(values[i]).append("</value></customParam>");
        }
        // first without a schedule and at debug level: the project change waits for the next scheduled init
        String agent = "<agent><id>103010</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status>"
                + params + "</agent>";
        controller.pushTask(agent.replace(">INFO<", ">DEBUG<"));
        await(u -> u.number() > before && u.kind().equals("taskResponse"));
        // Adding an hourly cron expression triggers the scheduled init, which reports both the
        // failed subnetwork synchronization and the stopped Pub/Sub stream.
        controller.pushTask(agent.replace("<enabled>", "<cronExpr>0 0 0/1 * * *</cronExpr><enabled>"));
        await("message", "GCP project no-such-project: subnetworks synchronization failed");
        assertTrue(await("message", "GCP Pub/Sub stream 0 stopped").text().contains("NOT_FOUND"));

        controller.pushTask("<agent><id>103010</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        // A later run-now upload still listing db-1 shows the updater kept working after those
        // failures.
        await(u -> u.number() > before && u.kind().equals("watchlist-agent1006209") && u.text().contains("db-1"));
    }
}
