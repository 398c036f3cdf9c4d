/*
 * Runs the updater with its Azure agent end to end. start builds the keystore and trust store
 * through AzureStandIn, launches azurite on free ports and starts AzureStandIn in front of it. It
 * then writes ../conf/azure.properties, starts ControllerStandIn with the example configuration,
 * creates the flowlogs queue, and starts the updater last. The three tests run in their Order and
 * share this static state: the first publishes flow-log blobs and counts the IPFIX records the
 * collector logs, the second pushes a wrong storage key, and the third a changed secret. stop ends
 * the services in the reverse of that order and skips any that never started.
 */
package com.lanvovel.updater.agent.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueServiceClientBuilder;
import com.lanvovel.stubs.azure.AzureStandIn;
import com.lanvovel.stubs.azure.FlowLogPublisher;
import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.updater.UpdaterContext;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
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
 * The updater with the Azure agent, configured as the README's example configures it, against the
 * controller stand-in, the Azure ARM/token stand-in and azurite (npm, started here on free ports)
 * behind the stand-in's storage router. The agent reads ../conf/azure.properties: the tests run in
 * target/run, so that is target/conf.
 */
@Timeout(240)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AzureAgentJobTest {

    /**
     * WAIT bounds each single upload, collector or queue wait, while the class-level Timeout of
     * 240 seconds limits each test and lifecycle method as a whole.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);
    /**
     * The default path is relative to the working directory target/run and can be moved with the
     * system property azureExamples.
     */
    private static final Path EXAMPLES = Path.of(System.getProperty("azureExamples", "../../../stubs/azure/conf"));
    private static final String ACCOUNT = "devstoreaccount1";
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final String CONTAINER = "insights-logs-networksecuritygroupflowevent";

    @TempDir
    static Path dir;
    static Process azurite;
    static AzureStandIn azure;
    static ControllerStandIn controller;
    static UpdaterContext updater;
    static FlowLogPublisher publisher;
    static QueueClient queue;

    @BeforeAll
    static void start() throws Exception {
        // ensureKeyStore gets the account name and the trust store path; the same keystore goes to
        // azurite through --cert, and trust.p12 goes to the controller and to the JVM trust store
        // below.
        Path trust = dir.resolve("trust.p12");
        Path keystore = dir.resolve("azure.p12");
        azure = new AzureStandIn(EXAMPLES.resolve("azure-arm.json"), keystore, "changeit");
        azure.ensureKeyStore(new String[] {ACCOUNT}, trust);
        // azurite gets one free port for each of its blob, queue and table services, all bound to
        // 127.0.0.1.
        int blobPort = freePort();
        int queuePort = freePort();
        // --inMemoryPersistence keeps no data between runs, and azurite's output, with stderr
        // merged in, goes to azurite.log in the temp dir.
        azurite = new ProcessBuilder("azurite", "--silent", "--inMemoryPersistence", "--skipApiVersionCheck", "--loose",
                "--blobHost", "127.0.0.1", "--blobPort", "" + blobPort, "--queueHost", "127.0.0.1", "--queuePort", "" + queuePort,
                "--tableHost", "127.0.0.1", "--tablePort", "" + freePort(), "--cert", keystore.toString(), "--pwd", "changeit")
                .redirectErrorStream(true).redirectOutput(dir.resolve("azurite.log").toFile()).start();
        // AzureStandIn starts only once both the blob and queue ports accept connections, since
        // its storage router forwards to them.
        awaitPort(blobPort);
        awaitPort(queuePort);
        azure.start(0, 0, blobPort, queuePort);

        String base = "https://127.0.0.1:" + azure.getPort() + "/";
        // ../conf resolves against target/run, so the agent finds target/conf/azure.properties.
        // The auth, base and management URLs all point at AzureStandIn, and storage hosts take the
        // form <account>.<service>.localhost:<storagePort>.
        Path conf = Files.createDirectories(Path.of("../conf"));
        Files.writeString(conf.resolve("azure.properties"), "authURL=" + base + "\nbaseURL=" + base + "\nmanagementURI=" + base
                + "\nstorageEndpointSuffix=.localhost:" + azure.getStoragePort() + "\n");
        Path config = dir.resolve("controller-azure.xml");
        // ipfixPort 4739 from the example is replaced by 0, so the run does not depend on port
        // 4739.
        Files.writeString(config, Files.readString(EXAMPLES.resolve("controller-azure.xml"))
                .replace("<ipfixPort>4739</ipfixPort>", "<ipfixPort>0</ipfixPort>"));
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        // the storage clients (Netty) trust the JVM's trust store only
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The publisher and the queue client use the same host suffix as the agent, so they reach
        // the same flowlogs queue the agent reads.
        String suffix = ".localhost:" + azure.getStoragePort();
        publisher = new FlowLogPublisher(ACCOUNT, KEY, suffix);
        queue = new QueueServiceClientBuilder().endpoint("https://" + ACCOUNT + ".queue" + suffix)
                .credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient().getQueueClient("flowlogs");
        // The queue exists before the updater starts, so the agent's first read finds it.
        queue.createIfNotExists();

        // The updater starts only after every service it contacts is up.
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
        if (azure != null) {
            azure.stop();
        }
        if (azurite != null) {
            azurite.destroy();
        }
    }

    /**
     * Binding port 0 lets the OS choose a port, which is released again when try-with-resources
     * closes the socket.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void awaitPort(int port) throws InterruptedException {
        // Tries to connect every 200 ms for up to 30 seconds. The first connect that succeeds
        // returns at once, and its socket is closed right away.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // not yet
            }
        }
        throw new IllegalStateException("azurite does not listen on " + port + " (is the npm package azurite installed?)");
    }

    /**
     * A null result means no upload matched within WAIT, and the failure message then lists every
     * upload received.
     */
    private static Upload await(Predicate<Upload> match) throws InterruptedException {
        Upload upload = controller.awaitUpload(match, WAIT);
        assertNotNull(upload, "no such upload in " + controller.uploads());
        return upload;
    }

    /** Records per data set template, summed over all the collector's lines, once they reach the counts or time is up. */
    private static Map<String, Integer> awaitRecords(Map<String, Integer> expected, Duration wait) throws InterruptedException {
        Map<String, Integer> records = new HashMap<>();
        // One line may hold several "set N records M" entries for templates 262 to 265, and their
        // counts are added per template: "set 262 records 1" on two lines gives {262=2}. With
        // expected null, equals is never true, so the call simply sums whatever arrived within
        // wait.
        Pattern set = Pattern.compile("set (26[2-5]) records (\\d+)");
        controller.collector().await(l -> {
            for (Matcher m = set.matcher(l); m.find();) {
                records.merge(m.group(1), Integer.parseInt(m.group(2)), Integer::sum);
            }
            return records.equals(expected);
        }, wait);
        return records;
    }

    private static void awaitQueueEmpty() throws InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT.toMillis(); System.currentTimeMillis() < end; Thread.sleep(500)) {
            // The approximate count reaches 0 only once the agent has deleted the messages; the
            // queue is checked every 500 ms within WAIT.
            if (queue.getProperties().getApproximateMessagesCount() == 0) {
                return;
            }
        }
        throw new AssertionError("the queue messages were not deleted");
    }

    @Test
    @Order(1)
    void scheduledAgentExportsTheVnetsAndSendsNewFlowLogBlocksAsIpfix() throws Exception {
        // The first ds52 upload carries the example VNet as one CSV row: subscription, region,
        // resource group, lowercased VNet id, name, and the exporter IP 10.1.0.0.
        await(u -> u.kind().equals("dataset-agent104010-ds52") && u.text().equals("\"11111111-1111-1111-1111-111111111111\","
                + "\"westeurope\",\"lab-rg\",\"/subscriptions/11111111-1111-1111-1111-111111111111/resourcegroups/lab-rg/providers/"
                + "microsoft.network/virtualnetworks/lab-vnet\",\"lab-vnet\",\"10.1.0.0\"\n"));

        // the version 1 blob, one record and so one event, gives two records after the templates;
        // messages read together run in parallel and only one of them sends the templates, so the
        // collector learns them first from this single one
        publisher.publish(CONTAINER, "flowlogs", "v1/PT1H.json", EXAMPLES.resolve("nsg-flow-log-v1.json"), "BlockBlob");
        // The collector must log all four templates, 262 to 265, in one set before any record is
        // counted.
        assertNotNull(controller.collector().await(l -> l.endsWith("set 2 templates 262,263,264,265"), WAIT));
        assertEquals(Map.of("262", 2), awaitRecords(Map.of("262", 2), WAIT));
        awaitQueueEmpty();

        // two records committed one by one, two events: three IPv4 flows, then one IPv6 flow, one
        // malformed tuple (skipped) and one IPv4 flow; an event for an append blob is deleted unread
        publisher.publish(CONTAINER, "flowlogs", "v2/PT1H.json", EXAMPLES.resolve("nsg-flow-log-v2.json"), "BlockBlob");
        publisher.publish(CONTAINER, "flowlogs", "append/PT1H.json", EXAMPLES.resolve("nsg-flow-log-v1.json"), "AppendBlob");
        // Tracing the totals: v1 gave 262=2; v2 adds four IPv4 records to 264 and one IPv6 record
        // to 265; the append blob adds nothing. That gives 262=2, 264=4, 265=1.
        Map<String, Integer> all = Map.of("262", 2, "264", 4, "265", 1);
        assertEquals(all, awaitRecords(all, WAIT));
        awaitQueueEmpty();
        // Two seconds later the totals must be unchanged, showing that the deleted messages were
        // not read again.
        Thread.sleep(2000);
        assertEquals(all, awaitRecords(null, Duration.ofMillis(1)));
    }

    @Test
    @Order(2)
    void aWrongAccessKeyIsReportedAndTheAgentGoesOn() throws Exception {
        // Uploads numbered above before are the ones made after this push.
        int before = controller.uploads().size();
        controller.pushTask(Files.readString(EXAMPLES.resolve("../tasks/azure-wrong-key.xml")).replaceAll("(?s)<!--.*?-->", ""));
        String message = await(u -> u.number() > before && u.kind().equals("message")
                && u.text().contains("Azure storage account devstoreaccount1, queue flowlogs: messages read failed")).text();
        // The read failure must carry the 403 status that storage returns for the wrong key.
        assertTrue(message.contains("403"), message);
        // rebuilt with the new list, the agent synced the VNets again
        await(u -> u.number() > before && u.kind().equals("dataset-agent104010-ds52"));
    }

    @Test
    @Order(3)
    void aChangedSecretKeyIsUsedAtTheNextScheduleAfterALaterLogLevelChange() throws Exception {
        int before = controller.uploads().size();
        // The agent element copies the example's customParam block with lab-secret changed to
        // wrong-secret, so the next credential check fails.
        String agent = "<agent><id>104010</id><enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status>"
                + Files.readString(EXAMPLES.resolve("controller-azure.xml"))
                        .replaceAll("(?s).*?(<customParam>.*</customParam>).*", "$1").replace("lab-secret", "wrong-secret")
                + "</agent>";
        // first without a schedule and at debug level, then scheduled at the example's level
        controller.pushTask(agent.replace(">INFO<", ">DEBUG<"));
        // The first push has no cronExpr and runs at DEBUG. The second adds an hourly schedule and
        // keeps the example's INFO level, and its task response must report the credential
        // failure.
        await(u -> u.number() > before && u.kind().equals("taskResponse"));
        controller.pushTask(agent.replace("<enabled>", "<cronExpr>0 0 0/1 * * *</cronExpr><enabled>"));
        await(u -> u.number() > before && u.kind().equals("taskResponse")
                && u.text().contains("Invalid tenant, client id or secret"));
    }
}
