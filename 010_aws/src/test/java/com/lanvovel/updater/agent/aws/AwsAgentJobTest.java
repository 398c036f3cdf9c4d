/*
 * Starts kinesalite and dynalite as external processes, a bridge in front of kinesalite, an AWS
 * server on loopback, a controller and an updater, then drives one long test through task pushes
 * from the controller. System properties point the AWS clients at these local endpoints before the
 * updater starts, so the setup order matters. The test waits on uploads matched by kind and text
 * and on lines from the controller's IPFIX collector. Each step relies on what an earlier step
 * enabled.
 */
package com.lanvovel.updater.agent.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.stubs.aws.AwsStandIn;
import com.lanvovel.stubs.aws.H2cBridge;
import com.lanvovel.stubs.controller.ControllerStandIn;
import com.lanvovel.stubs.controller.ControllerStandIn.Upload;
import com.lanvovel.updater.UpdaterContext;
import com.opencsv.CSVReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Agent 102010 and its children run by the updater as the program runs them, against the controller
 * and AWS stand-ins on loopback, with the stand-in's example data: inventory to the data sets and
 * the child lists, then flow logs from CloudWatch Logs and from S3 through SQS as IPFIX.
 */
@Timeout(300)
class AwsAgentJobTest {

    /**
     * Upper bound for each awaited upload or collector line; the Kinesis loop uses its own 5 s
     * waits instead.
     */
    private static final Duration WAIT = Duration.ofSeconds(40);
    private static final String KEY = "AKIALAB0000000000001";
    /** Role session 1h, KCL metrics NONE, CloudWatch Logs every 1 s, S3 concurrency 2, MTU 1500, no rate limit. */
    private static final String PARAMS = param(1, "1h") + param(2, "NONE") + param(3, "1s") + param(4, "2")
            + param(5, "1500") + param(6, "0") + param(7, "INFO");

    @TempDir
    static Path dir;
    static AwsStandIn aws;
    /** kinesalite and dynalite (npm), for the Kinesis stream and the KCL lease table. */
    static Process kinesis, dynamo;
    static H2cBridge bridge;
    static ControllerStandIn controller;
    static UpdaterContext updater;
    static final HttpClient http = HttpClient.newHttpClient();

    /**
     * Every agent is enabled for updater 7 with a cron expression that fires only at midnight on 1
     * January, so runs come from pushed tasks.
     */
    private static String agent(int id, String inner) {
        return "<agent><id>" + id + "</id><cronExpr>0 0 1 1 *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>"
                + "<status>ENABLED</status>" + inner + "</agent>";
    }

    private static String param(int id, String value) {
        return "<customParam><id>" + id + "</id><value>" + value + "</value></customParam>";
    }

    /**
     * Data set 51 with one record: the name lab, the access key, the given secret and the region
     * us-east-1.
     */
    private static String credentials(String secret) {
        return "<dataSet><id>51</id><dataRecord><value>lab</value><value>" + KEY + "</value><value>" + secret
                + "</value><value>us-east-1</value></dataRecord></dataSet>";
    }

    /** The six lists; the one at index {@code at} (1-based) carries {@code dataSet}. */
    private static String lists(int at, String dataSet) {
        // All six lists are always sent, and the other five are empty.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            sb.append("<watchList><id>").append(i).append("</id>").append(i == at ? dataSet : "").append("</watchList>");
        }
        return sb.toString();
    }

    @BeforeAll
    static void start() throws Exception {
        int kinesisPort = freePort();
        int dynamoPort = freePort();
        // inheritIO sends both emulators' output to this process's console.
        kinesis = new ProcessBuilder("kinesalite", "--port", String.valueOf(kinesisPort)).inheritIO().start();
        dynamo = new ProcessBuilder("dynalite", "--port", String.valueOf(dynamoPort)).inheritIO().start();
        String kinesisUrl = "http://127.0.0.1:" + kinesisPort;
        bridge = new H2cBridge(kinesisUrl).start(0);
        // The Kinesis client is pointed at the bridge's port, while the AWS server is given
        // kinesalite's own URL; DynamoDB goes straight to dynalite.
        System.setProperty("aws.endpointUrlKinesis", "http://127.0.0.1:" + bridge.getPort());
        System.setProperty("aws.endpointUrlDynamoDb", "http://127.0.0.1:" + dynamoPort);
        aws = new AwsStandIn(0, Path.of("../stubs/aws/conf/aws-data.json"), kinesisUrl).start();
        // the stream the CloudWatch Logs group vpc-flow-logs-to-kinesis is subscribed to
        for (int i = 0; call(kinesisUrl, "Kinesis_20131202.CreateStream",
                "{\"StreamName\":\"vpc-flow-logs\",\"ShardCount\":1}") != 200; i++) {
            // call returns -1 until kinesalite accepts connections, so the loop retries up to 50
            // times, 200 ms apart (about 10 s), before failing.
            assertTrue(i < 50, "kinesalite does not answer");
            Thread.sleep(200);
        }
        // aws.endpointUrl sends every other AWS client to the AWS server started above, and the
        // EC2 metadata lookup is turned off.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + aws.getPort());
        System.setProperty("aws.disableEc2Metadata", "true");
        Path config = dir.resolve("controller.xml");
        StringBuilder ds = new StringBuilder();
        // Lists 1 to 6 hold data sets 51 to 56, and only list 1 declares a total of one record.
        for (int i = 1; i <= 6; i++) {
            ds.append("<watchList><id>").append(i).append("</id><dataSet><id>").append(50 + i)
                    .append("</id>").append(i == 1 ? "<total>1</total>" : "").append("</dataSet></watchList>");
        }
        // The credentials data set sits at controller level, tagged with agent 102010 and id 51 as
        // attributes once its inner id element is removed. 100622 to 100624 are the child agents
        // and get no parameters.
        Files.writeString(config, "<controller><user>updater</user><password>pw</password>"
                + "<serverConfig><ipfixPort>0</ipfixPort></serverConfig><updater><id>7</id>"
                + agent(102010, PARAMS + ds)
                + agent(100622, "") + agent(100623, "") + agent(100624, "") + "</updater>"
                + credentials("lab-secret-key").replace("<dataSet>", "<dataSet agentId=\"102010\" id=\"51\">")
                        .replace("<id>51</id>", "") + "</controller>");
        Path trust = dir.resolve("trust.p12");
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = new UpdaterContext();
        // init takes the controller URI, the credentials and the trust and cacerts stores as
        // command-line style arguments.
        updater.init("--uri=https://127.0.0.1:" + controller.getPort() + "/nfirapi", "--uid=edfn1", "--user=updater",
                "--password=pw", "--truststoreFile=" + trust, "--truststoreType=PKCS12", "--truststorePass=changeit",
                "--cacertsFile=" + dir.resolve("cacerts.p12"), "--cacertsPass=changeit");
        updater.refresh();
        updater.start();
    }

    @AfterAll
    static void stop() {
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (aws != null) {
            aws.stop();
        }
        // The bridge and dynalite are started right after kinesalite, so they are stopped under
        // the same check.
        if (kinesis != null) {
            bridge.stop();
            kinesis.destroy();
            dynamo.destroy();
        }
    }

    private static String await(String kind, String content) throws InterruptedException {
        Upload upload = controller.awaitUpload(u -> u.kind().equals(kind) && u.text().contains(content), WAIT);
        assertNotNull(upload, kind + " with " + content);
        return upload.text();
    }

    /** The uploaded row that contains {@code content}, with its last column (enabled) set to 1. */
    private static String enabled(String csv, String content) throws Exception {
        // Throws NoSuchElementException if no line contains content. CSVReader unquotes the
        // fields, so "vpc-flow-logs",,"0" becomes vpc-flow-logs, an empty field and 0. The 0 is
        // then replaced by 1 before the fields are joined back as values.
        String line = csv.lines().filter(l -> l.contains(content)).findFirst().orElseThrow();
        String[] row = new CSVReader(new StringReader(line)).readNext();
        row[row.length - 1] = "1";
        return "<dataRecord><value>" + String.join("</value><value>", row) + "</value></dataRecord>";
    }

    private static int freePort() throws IOException {
        // Port 0 picks a free port, which is read and released for an emulator to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static int call(String url, String target, String json) {
        try {
            return http.send(HttpRequest.newBuilder(URI.create(url)).header("X-Amz-Target", target)
                    .header("Content-Type", "application/x-amz-json-1.1").header("X-Amz-Date", "20260101T000000Z")
                    .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + KEY + "/20260101/us-east-1/kinesis/"
                            + "aws4_request, SignedHeaders=host, Signature=0")
                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.discarding())
                    .statusCode();
        } catch (IOException | InterruptedException e) {
            // A refused connection or an interruption gives -1, which the CreateStream loop treats
            // as not yet ready.
            return -1;
        }
    }

    private static int call(String method, String path, String target, byte[] body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + aws.getPort() + path))
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        // With no target the request is a plain object PUT, as used for the S3 upload below.
        if (target != null) {
            b.header("X-Amz-Target", target).header("Content-Type", "application/x-amz-json-1.1");
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void inventoryThenCloudWatchLogsAndS3FlowsAsIpfixThenInstancesAndRoutes() throws Exception {
        // Inventory data sets arrive without any pushed task: 53 lists the VPCs, 55 the log
        // groups, 56 the SQS queues and 54 the Kinesis streams with their region.
        assertTrue(await("dataset-agent102010-ds53", "web-vpc").contains("db-vpc"));
        String groups = await("dataset-agent102010-ds55", "vpc-flow-logs-to-kinesis");
        // The trailing "0" is the row's last column, which enabled() turns to 1.
        assertTrue(groups.contains("\"vpc-flow-logs\",,\"0\""), groups);
        String queues = await("dataset-agent102010-ds56", "vpc-flow-log-events");
        assertTrue(queues.contains("\"vpc-flow-logs-bucket\",\"0\""), queues);
        assertTrue(await("dataset-agent102010-ds54", "\"vpc-flow-logs\"").contains("\"us-east-1\""));

        // the user enables the CloudWatch Logs group and the SQS queue
        controller.pushTask(agent(102010, PARAMS + lists(5, "<dataSet><id>55</id>" + enabled(groups, "\"vpc-flow-logs\",,")
                + "</dataSet>").replace("<watchList><id>6</id></watchList>", "<watchList><id>6</id><dataSet><id>56</id>"
                + enabled(queues, "vpc-flow-log-events") + "</dataSet></watchList>")));
        // the CloudWatch Logs job finds the group's streams 5 s after the schedule and reads what comes after
        Thread.sleep(8000);
        // Both records use the current second as start and end; the first is an ACCEPT on port 443
        // and the second a REJECT on port 22, in version-2 field order.
        long now = System.currentTimeMillis();
        long sec = now / 1000;
        String events = "[{\"timestamp\":" + now + ",\"message\":\"2 111122223333 eni-0a1 10.0.1.10 172.31.1.30 443 "
                + "49152 6 10 8400 " + sec + " " + sec + " ACCEPT OK\"},{\"timestamp\":" + now + ",\"message\":\"2 "
                + "111122223333 eni-0a1 10.0.1.10 10.0.2.20 22 50000 6 4 300 " + sec + " " + sec + " REJECT OK\"}]";
        assertEquals(200, call("POST", "/", "Logs_20140328.PutLogEvents", ("{\"logGroupName\":\"vpc-flow-logs\","
                + "\"logStreamName\":\"eni-0a1-all\",\"logEvents\":" + events + "}").getBytes(StandardCharsets.UTF_8)));
        // Both CloudWatch Logs records are expected together in one set 256 line of the collector.
        assertNotNull(controller.collector().await(l -> l.contains("set 256 records 2"), WAIT));

        // A header line naming the fields, then one IPv4 and one IPv6 record of version 5; only a
        // set 257 line with one record is awaited.
        String s3 = "version vpc-id subnet-id instance-id interface-id account-id type srcaddr dstaddr srcport dstport "
                + "pkt-srcaddr pkt-dstaddr protocol bytes packets start end action tcp-flags log-status\n"
                + "5 vpc-0a subnet-0a1 i-0web1 eni-0a1 111122223333 IPv4 10.0.1.10 172.31.1.30 443 49152 10.0.1.10 "
                + "172.31.1.30 6 8400 10 " + sec + " " + sec + " ACCEPT 18 OK\n"
                + "5 vpc-0a subnet-0a1 i-0web1 eni-0a1 111122223333 IPv6 2600:1f18:1:1::10 2600:1f18:2:1::30 443 "
                + "49152 2600:1f18:1:1::10 2600:1f18:2:1::30 6 900 3 " + sec + " " + sec + " ACCEPT 2 OK\n";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(s3.getBytes(StandardCharsets.UTF_8));
        }
        // The object key follows the AWSLogs/account/vpcflowlogs/region/date layout, and the body
        // is the gzipped text.
        assertEquals(200, call("PUT", "/vpc-flow-logs-bucket/AWSLogs/111122223333/vpcflowlogs/us-east-1/2026/12/17/"
                + "111122223333_vpcflowlogs_us-east-1_fl-s3_20261217T0000Z_1.log.gz", null, gz.toByteArray()));
        assertNotNull(controller.collector().await(l -> l.contains("set 257 records 1"), WAIT));

        // the user enables the Kinesis stream (polling); events of the subscribed group come through it
        String streams = await("dataset-agent102010-ds54", "\"vpc-flow-logs\"");
        controller.pushTask(agent(102010, PARAMS + lists(4, "<dataSet><id>54</id>" + enabled(streams, "vpc-flow-logs")
                + "</dataSet>")));
        String kinesisEvents = events.replace("eni-0a1", "eni-0b1").replace("10.0.1.10", "172.31.1.30")
                .replace("}]", "},{\"message\":\"2 111122223333 eni-0b1 172.31.1.30 10.0.1.10 53 5353 17 1 80 "
                        + sec + " " + sec + " ACCEPT OK\"}]");
        // the KCL reads from the latest record once it holds the shard's lease (a minute or two): put until read
        String read = null;
        // Events put before the KCL holds the lease are not read, so each round puts the events
        // again and waits 5 s, for at most 40 rounds.
        for (int i = 0; read == null && i < 40; i++) {
            assertEquals(200, call("POST", "/", "Logs_20140328.PutLogEvents", ("{\"logGroupName\":"
                    + "\"vpc-flow-logs-to-kinesis\",\"logStreamName\":\"eni-0b1-all\",\"logEvents\":" + kinesisEvents
                    + "}").getBytes(StandardCharsets.UTF_8)));
            read = controller.collector().await(l -> l.contains("set 256 records 3"), Duration.ofSeconds(5));
        }
        assertNotNull(read);

        // After this run-now task the child agents upload their lists.
        controller.pushTask("<agent><id>102010</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        String instances = await("watchlist-agent100622", "web-1");
        assertEquals(5, instances.lines().count(), instances);
        assertTrue(instances.contains("\"10.0.1.10\",\"::\",\"198.51.100.10\",\"i-0web1\",\"web-1\",\"vpc-0a\","
                + "\"web-vpc\",\"us-east-1\""), instances);
        assertTrue(instances.contains("\"0.0.0.0\",\"2600:1f18:2:1::30\",\"0.0.0.0\",\"i-0db1\""), instances);
        String routes4 = await("watchlist-agent100623", "172.31.0.0");
        // The IPv4 routes list has one row for each direction between vpc-0a and vpc-0b.
        assertTrue(routes4.contains("\"172.31.0.0\",\"172.31.255.255\",\"vpc-0a\",\"vpc-0b\""), routes4);
        assertTrue(routes4.contains("\"10.0.0.0\",\"10.0.255.255\",\"vpc-0b\",\"vpc-0a\""), routes4);
        String routes6 = await("watchlist-agent100624", "2600:1f18:2::");
        assertTrue(routes6.contains("\"vpc-0a\",\"vpc-0b\""), routes6);

        // a wrong secret key is reported, and the updater keeps running
        controller.pushTask(agent(102010, PARAMS + lists(1, credentials("wrong-secret"))));
        // Only the credentials list changes here; the reported message names the credentials lab
        // and mentions the signature.
        assertTrue(await("message", "AWS credentials lab failed").contains("signature"));
        assertTrue(updater.getConnectionService().keepAlive());
    }
}
