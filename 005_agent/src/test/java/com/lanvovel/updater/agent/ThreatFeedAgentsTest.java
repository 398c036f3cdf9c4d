/*
 * Runs the threat-feed agents end to end. A local FeedServer serves plain, TAXII, pulse JSON,
 * host-name and netblock files, and ControllerStandIn hands the updater a generated
 * controller.xml. Each test then pushes a run-now task and compares the watch list upload that
 * comes back. All shared state is static and built once in start, so every test sees the same
 * server, controller and updater, and must match only uploads numbered after its own push. stop
 * tears the three down in the reverse of the order start built them.
 */
package com.lanvovel.updater.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
 * The four threat-feed jobs run now by the updater, as the program loads and configures them,
 * against the controller stand-in and a loopback feed server. Host names resolve from
 * src/test/resources/hosts (surefire sets -Djdk.net.hosts.file).
 */
@Timeout(120)
class ThreatFeedAgentsTest {

    static final String FEED = """
            # address#reputation
            198.51.100.9
            198.51.100.7#C&C
            198.51.100.8 # Scanner
            2001:db8::7#C&C
            """;
    static final String IPV4_PATTERN = "^(?<ip>\\d{1,3}(\\.\\d{1,3}){3}) *(#(?<reputation>.*))?$";
    /**
     * Needs at least one colon, so no dotted IPv4 line matches; on "2001:db8::7#C&C" ip is
     * 2001:db8::7 and reputation is C&C.
     */
    static final String IPV6_PATTERN = "^(?<ip>[0-9a-fA-F:]*:[0-9a-fA-F:]*) *(#(?<reputation>.*))?$";

    @TempDir
    static Path dir;
    static FeedServer feeds;
    static ControllerStandIn controller;
    static UpdaterContext updater;

    @BeforeAll
    static void start() throws Exception {
        // Paths not put here, such as /gone.txt, answer HTTP 404, as the first test's message
        // shows. The TAXII body mixes IPv4 patterns with a domain, /hosts.txt starts with a header
        // line, and /block.txt nests a /25 inside one /24.
        feeds = new FeedServer()
                .put("/feed.txt", FEED)
                .put("/taxii/collections/c1/objects/", """
                        {"more":false,"objects":[
                         {"type":"indicator","pattern_type":"stix","pattern":"[ipv4-addr:value = '203.0.113.1']"},
                         {"type":"indicator","pattern_type":"stix",
                          "pattern":"[ipv4-addr:value = '203.0.113.2' OR ipv4-addr:value = '203.0.113.3']"},
                         {"type":"indicator","pattern_type":"stix","pattern":"[domain-name:value = 'c2.threat.example']"}]}
                        """)
                .put("/api/v1/pulses/subscribed", """
                        {"results":[{"id":"pulse1","name":"Example","indicators":[
                         {"indicator":"192.0.2.44","type":"IPv4","role":"scanning_host"}]}],"next":null}
                        """)
                .put("/hosts.txt", "Site\nc2.threat.example\nlocal.threat.example\nunknown.threat.example\n")
                .put("/block.txt", """
                        Start\tEnd\tNetblock
                        203.0.113.0\t203.0.113.255\t24
                        198.51.100.0\t198.51.100.255\t24
                        198.51.100.128\t198.51.100.255\t25
                        """);
        // Shared by every agent; this cron expression fires once a year, so runs during the tests
        // come from the tasks runNow pushes.
        String agent = "<enabled>true</enabled><updaterId>7</updaterId><status>ENABLED</status>"
                + "<cronExpr>0 0 1 1 *</cronExpr>";
        Path config = dir.resolve("controller.xml");
        // Custom parameters are positional (see params); agent 1006217 takes "Suspicious" first,
        // which the second test shows as the reputation of the line that has none. 1006222 and
        // 1006223 carry only a parentId and receive that agent's IPv4 and IPv6 lists. The lists
        // totals equal the rows records writes: two feed rows and one collection for 100511, one
        // feed row for 1006217.
        Files.writeString(config, "<controller><user>updater</user><password>pw</password><updater><id>7</id>"
                + "<agent><id>100511</id>" + agent + params("1", feeds.url(""), "key1", "10", "1")
                + lists(2, 1) + "</agent>"
                + "<agent><id>1006217</id>" + agent + params("Suspicious", "1", feeds.url(""), "", "10", "0")
                + lists(1, 0) + "</agent>"
                + "<agent><id>1006222</id><parentId>1006217</parentId>" + agent + "</agent>"
                + "<agent><id>1006223</id><parentId>1006217</parentId>" + agent + "</agent>"
                + "<agent><id>100531</id>" + agent + params(feeds.url("/hosts.txt")) + "</agent>"
                + "<agent><id>100532</id>" + agent + params(feeds.url("/block.txt")) + "</agent>"
                + "</updater>"
                + records(100511, 1, new String[] {"plain", feeds.url("/feed.txt"), IPV4_PATTERN},
                        new String[] {"gone", feeds.url("/gone.txt"), ""})
                + records(100511, 2, new String[] {"coll", feeds.url("/taxii/collections/c1/objects/"), "", ""})
                + records(1006217, 1, new String[] {"plain", feeds.url("/feed.txt"), IPV4_PATTERN, IPV6_PATTERN})
                + "</controller>");
        Path trust = dir.resolve("trust.p12");
        controller = new ControllerStandIn(0, config, dir.resolve("out"), dir.resolve("controller.p12"), "changeit",
                trust).setHeartbeatMillis(1000).start();
        updater = controller.startUpdater(dir.resolve("cacerts.p12"));
        // No test may push a task before the updater has reported once; a null after 20 seconds
        // fails the whole class in setup.
        assertNotNull(controller.awaitUpload(u -> u.kind().equals("updater-edfn1"), Duration.ofSeconds(20)));
    }

    @AfterAll
    static void stop() {
        // Each is null-checked because start may throw before assigning the later fields.
        if (updater != null) {
            updater.stop();
        }
        if (controller != null) {
            controller.stop();
        }
        if (feeds != null) {
            feeds.close();
        }
    }

    /**
     * Numbers values from 1 in the order given, so params("a", "b") gives id 1 = a and id 2 = b;
     * an empty string still takes its id.
     */
    private static String params(String... values) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            s.append("<customParam><id>").append(i + 1).append("</id><value>").append(values[i])
                    .append("</value></customParam>");
        }
        return s.toString();
    }

    /**
     * Watch list 1 holds feed rows and list 2 collection rows; each total is set to the row count
     * records writes for that agent and list.
     */
    private static String lists(int feeds, int collections) {
        return "<watchList><id>1</id><dataSet><id>1</id><total>" + feeds + "</total></dataSet></watchList>"
                + "<watchList><id>2</id><dataSet><id>2</id><total>" + collections + "</total></dataSet></watchList>";
    }

    /**
     * Writes one dataSet per agent and list id, one dataRecord per row and one value per cell. &
     * and < are escaped because named groups such as (?<ip> in the patterns would otherwise break
     * the XML.
     */
    private static String records(int agentId, int id, String[]... rows) {
        StringBuilder s = new StringBuilder("<dataSet agentId=\"" + agentId + "\" id=\"" + id + "\">");
        for (String[] row : rows) {
            s.append("<dataRecord>");
            for (String v : row) {
                s.append("<value>").append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</value>");
            }
            s.append("</dataRecord>");
        }
        return s.append("</dataSet>").toString();
    }

    /** runs the agent now and returns the watch list it sent for the given agent */
    private static String runNow(int agentId, int listAgentId) throws Exception {
        // Counting first lets awaitUpload skip an older watch list of the same kind, since only
        // numbers above before match.
        int before = controller.uploads().size();
        // The cronExpr "now" makes the updater run this agent at once rather than on its schedule.
        controller.pushTask("<agent><id>" + agentId + "</id><cronExpr>now</cronExpr><updaterId>7</updaterId></agent>");
        // listAgentId can differ from agentId: running 1006217 yields the list of its child
        // 1006222.
        Upload upload = controller.awaitUpload(u -> u.number() > before
                && u.kind().equals("watchlist-agent" + listAgentId), Duration.ofSeconds(30));
        assertNotNull(upload, "watch list of " + listAgentId);
        return upload.text();
    }

    @Test
    void feedTaxiiAndOtxGoIntoOneListUnderTheirFeedNames() throws Exception {
        assertEquals("""
                192.0.2.44,pulse1
                203.0.113.1,coll
                203.0.113.2,coll
                203.0.113.3,coll
                203.0.113.10,coll
                198.51.100.7,plain
                198.51.100.8,plain
                198.51.100.9,plain
                0.0.0.0,{{error}}gone{{error}}
                """, runNow(100511, 100511));
        // The failed read also arrives as a separate message upload; it is awaited rather than
        // looked up, so its order relative to the list does not matter.
        assertNotNull(controller.awaitUpload(u -> u.kind().equals("message")
                && u.text().contains("feed gone read failed: gone: HTTP 404"), Duration.ofSeconds(30)));
    }

    @Test
    void reputationsOfTheNamedGroupGoToTheIPv4AndIPv6Lists() throws Exception {
        // Taken before runNow, so the IPv6 upload from the same run, which runNow does not wait
        // for, still counts as new.
        int before = controller.uploads().size();
        assertEquals("""
                198.51.100.7,plain,C&C
                198.51.100.8,plain,Scanner
                198.51.100.9,plain,Suspicious
                """, runNow(1006217, 1006222));
        Upload ipv6 = controller.awaitUpload(u -> u.number() > before && u.kind().equals("watchlist-agent1006223"),
                Duration.ofSeconds(30));
        assertEquals("2001:db8::7,plain,C&C\n", ipv6.text());
    }

    @Test
    void onlyPublicAddressesOfTheHostNamesAreSent() throws Exception {
        // Of the three names in /hosts.txt only one address is expected, and the Site header line
        // yields nothing.
        assertEquals("203.0.113.10\n", runNow(100531, 100531));
    }

    @Test
    void overlappingBlocksAreMerged() throws Exception {
        assertEquals("198.51.100.0,198.51.100.255\n203.0.113.0,203.0.113.255\n", runNow(100532, 100532));
    }
}
