/*
 * Starts, once for the whole class, an APIC server that serves four subnets from a JSON file, a
 * controller whose configuration holds agent 1006229, and an updater connected to that controller.
 * The test pushes run-now and configuration tasks and waits for the updater's uploads, matched by
 * kind and text. All state is shared, so each step of the test depends on the ones before it.
 */
package com.lanvovel.updater.agent.aci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.apic.ApicStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.updater.UpdaterContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent 1006229 run now by the updater as the program runs it, against the controller and APIC
 * stand-ins on loopback.
 */
@Timeout(120)
class AciAgentJobTest {

    private static final Duration WAIT = Duration.ofSeconds(20);
    /**
     * The element is left open here, and params() appends the custom parameters and the closing
     * agent tag.
     */
    private static final String AGENT = "<agent><id>1006229</id><enabled>true</enabled><updaterId>7</updaterId>"
            + "<status>ENABLED</status>";

    @TempDir
    static Path dir;
    static ApicStandIn apic;
    static ControllerStandIn controller;
    static UpdaterContext updater;

    @BeforeAll
    static void start() throws Exception {
        Path subnets = dir.resolve("subnets.json");
        Files.writeString(subnets, """
                [{"tenant": "Finance", "bd": "web", "ip": "10.1.0.1/16"},
                 {"tenant": "Finance", "bd": "web-dmz", "ip": "10.1.2.1/24"},
                 {"tenant": "Research", "bd": "lab", "ip": "192.168.10.1/24"},
                 {"tenant": "Research", "bd": "lab-v6", "ip": "2001:db8:10::1/64"}]""");
        apic = new ApicStandIn(0, subnets, "admin", "apic").start();
        Path config = dir.resolve("controller.xml");
        // The cron expression fires only at midnight on 1 January, so during the test the agent
        // runs when a task with cronExpr now is pushed.
        Files.writeString(config, "<controller><user>updater</user><password>pw</password><updater><id>7</id>"
                + AGENT.replace("<enabled>", "<cronExpr>0 0 1 1 *</cronExpr><enabled>") + params("apic")
                + "</updater></controller>");
        Path trust = dir.resolve("trust.p12");
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = controller.startUpdater(dir.resolve("cacerts.p12"));
    }

    @AfterAll
    static void stop() {
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (apic != null) {
            apic.stop();
        }
    }

    private static String params(String password) {
        // Parameter 1 is the APIC base URL with the server's port, 2 is the user and 3 is the
        // password.
        return "<customParam><id>1</id><value>http://127.0.0.1:" + apic.getPort() + "</value></customParam>"
                + "<customParam><id>2</id><value>admin</value></customParam>"
                + "<customParam><id>3</id><value>" + password + "</value></customParam></agent>";
    }

    private static Upload await(String kind, String content) throws InterruptedException {
        // Returns the first upload of this kind whose text contains content, and fails if none
        // arrives within 20 s.
        Upload upload = controller.awaitUpload(u -> u.kind().equals(kind) && u.text().contains(content), WAIT);
        assertNotNull(upload, kind + " with " + content);
        return upload;
    }

    @Test
    void runNowSendsTheDisjointIpv4SubnetsAndALoginErrorIsReported() throws Exception {
        // This upload listing agent 1006229 shows the updater has taken its configuration before
        // any task is pushed.
        await("updater-edfn1", "<id>1006229</id>");
        controller.pushTask("<agent><id>1006229</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        Upload running = await("taskResponse", "<agentId>1006229</agentId><code>201</code>");
        Upload list = await("watchlist-agent1006229", "10.1.0.0");
        Upload done = await("taskResponse", "<agentId>1006229</agentId><code>200</code>");
        // Upload numbers give the order: running (201), then the list, then done (200).
        assertTrue(running.number() < list.number() && list.number() < done.number());
        assertEquals("\"10.1.0.0\",\"16\",\"web\",\"Finance\"\n\"192.168.10.0\",\"24\",\"lab\",\"Research\"\n",
                list.text());

        // Waiting for this task's response puts the wrong password in place before the next run
        // starts.
        long task = controller.pushTask(AGENT + params("wrong"));
        await("taskResponse", "<taskId>" + task + "</taskId>");
        controller.pushTask("<agent><id>1006229</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        await("message", "APIC login failed: 401");
        await("taskResponse", "<agentId>1006229</agentId><code>500</code>");
        // The failed login leaves the updater's connection to the controller alive.
        assertTrue(updater.getConnectionService().keepAlive());
    }
}
