package com.lanvovel.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater started as the program starts it, against the controller stand-in on loopback.
 */
@Timeout(120)
class UpdaterAgainstControllerTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @TempDir
    static Path dir;
    static ControllerStandIn controller;
    static UpdaterContext updater;

    @BeforeAll
    static void start() throws Exception {
        Path config = dir.resolve("controller.xml");
        Files.writeString(config, """
                <controller><user>updater</user><password>pw</password><updater><id>7</id>
                  <agent><id>1</id><cronExpr>0 0 1 1 *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>
                    <status>ENABLED</status></agent>
                  <agent><id>300</id><cronExpr>0 0 1 1 *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>
                    <status>ENABLED</status></agent>
                </updater></controller>""");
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
    }

    private static Upload await(String kind, String content) throws InterruptedException {
        Upload upload = controller.awaitUpload(u -> u.kind().equals(kind) && u.text().contains(content), WAIT);
        assertNotNull(upload, kind + " with " + content);
        return upload;
    }

    @Test
    void logsInSyncsSubscribesAndKeepsAlive() throws Exception {
        Upload sync = await("updater-edfn1", "<updaterUID>edfn1</updaterUID>");
        assertTrue(sync.text().contains("<id>1</id>") && sync.text().contains("<id>300</id>"), sync.text());
        assertEquals(1, controller.subscriberCount());
        assertTrue(updater.getConnectionService().keepAlive());
        assertTrue(updater.getConnectionService().isSubscribed());
        // the sync scheduled both agents and told the controller so
        await("message", "Feed test agent scheduled: 0 0 1 1 *");
    }

    @Test
    void runNowReportsRunningThenDone() throws Exception {
        long task = controller.pushTask("<agent><id>300</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        Upload running = await("taskResponse", "<agentId>300</agentId><code>201</code>");
        Upload list = await("watchlist-agent300", "192.0.2.1");
        Upload done = await("taskResponse", "<agentId>300</agentId><code>200</code>");
        assertTrue(running.number() < list.number() && list.number() < done.number());
        assertTrue(task >= 100);
    }

    @Test
    void agentOneSetsAndClearsTheProxy() throws Exception {
        String agent = "<agent><id>1</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status>";
        long task = controller.pushTask(agent + "<customParam><id>1</id><value>127.0.0.1</value></customParam>"
                + "<customParam><id>2</id><value>3128</value></customParam></agent>");
        await("taskResponse", "<taskId>" + task + "</taskId>");
        assertEquals("127.0.0.1", System.getProperty("proxyHost"));
        assertEquals("3128", System.getProperty("proxyPort"));
        assertEquals("localhost|127.*|[::1]", System.getProperty("http.nonProxyHosts"));

        task = controller.pushTask(agent + "<customParam><id>1</id><value>127.0.0.1</value></customParam>"
                + "<customParam><id>2</id><value>70000</value></customParam></agent>");
        await("taskResponse", "<taskId>" + task + "</taskId>");
        assertTrue(await("taskResponse", "<taskId>" + task + "</taskId>").text().contains("Invalid port: 70000"));
        assertEquals("3128", System.getProperty("proxyPort"), "a refused port leaves the proxy as it was");

        task = controller.pushTask(agent + "<customParam><id>1</id><value></value></customParam></agent>");
        await("taskResponse", "<taskId>" + task + "</taskId>");
        assertNull(System.getProperty("proxyHost"));
    }

    @Test
    void certificatesAreUploadedListedAndDeleted() throws Exception {
        KeyStore controllerKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("controller.p12"))) {
            controllerKeys.load(in, "changeit".toCharArray());
        }
        String der = Base64.getEncoder().encodeToString(
                controllerKeys.getCertificate(controllerKeys.aliases().nextElement()).getEncoded());
        long task = controller.pushTask("<certificateUpload><alias>lab-ca</alias><data>" + der
                + "</data></certificateUpload>");
        await("message", "Certificate imported: subject CN=127.0.0.1");
        // the new default SSL context leaves the controller connection as it was
        await("taskResponse", "<taskId>" + task + "</taskId>");

        task = controller.pushTask("<action><type>CERT_REQUEST</type></action>");
        assertTrue(await("taskResponse", "<taskId>" + task + "</taskId>").text().contains("<alias>lab-ca</alias>"));

        task = controller.pushTask("<certificateDelete><alias>lab-ca</alias></certificateDelete>");
        await("taskResponse", "Certificate \"lab-ca\" deleted");
        task = controller.pushTask("<action><type>CERT_REQUEST</type></action>");
        assertTrue(!await("taskResponse", "<taskId>" + task + "</taskId>").text().contains("lab-ca"));
    }

    @Test
    void aLogsRequestUploadsTheZippedLogFolder() throws Exception {
        long task = controller.pushTask("<action><type>LOGS_REQUEST</type></action>");
        Upload zip = controller.awaitUpload(u -> u.kind().equals("logs-task" + task), WAIT);
        assertNotNull(zip);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.file()))) {
            assertTrue(in.getNextEntry().getName().endsWith(".log"));
        }
    }
}
