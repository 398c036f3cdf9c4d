/*
 * Checks single threat-feed pieces without the controller: StixPattern parsing through the
 * indicators helper, TaxiiAgent paging against a FeedServer, and how ThreatFeedsAgent10051 treats
 * unreadable feeds. The last test configures the agent the way the updater does. It unmarshals
 * agent XML into ConfigurableAgent and passes its custom parameters and watch lists before init
 * and readWatchList, the order run keeps.
 */
package com.lanvovel.updater.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.stix.Indicator;
import com.lanvovel.updater.agent.stix.StixPattern;
import com.lanvovel.updater.agent.taxii.TaxiiAgent;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The rules the threat-feed jobs rest on: which STIX patterns give indicators, TAXII paging, and
 * what failed feeds leave behind.
 */
class ThreatFeedRulesTest {

    /**
     * Parses one pattern with a template indicator whose role is "role" and renders each result as
     * type and value, so a skipped pattern gives an empty list. resolveDomains admits domain-name
     * and hostname values, and ipv6Support admits ipv6-addr values.
     */
    private static List<String> indicators(String pattern, boolean resolveDomains, boolean ipv6Support) {
        List<Indicator> list = new ArrayList<>();
        new StixPattern(new Indicator(null, null, "role"), list, resolveDomains, ipv6Support).parse(pattern);
        return list.stream().map(i -> i.getType() + " " + i.getValue()).toList();
    }

    @Test
    void stixPatternsThatYieldIndicators() {
        assertEquals(List.of("IPV4 198.51.100.1"), indicators("[ipv4-addr:value = '198.51.100.1']", false, false));
        assertEquals(List.of("IPV4 198.51.100.1", "IPV4 198.51.100.0/28"),
                indicators("[ipv4-addr:value = '198.51.100.1' OR ipv4-addr:value = '198.51.100.0/28']", false, false));
        assertEquals(List.of("IPV4 198.51.100.1", "IPV4 198.51.100.2"),
                indicators("[ipv4-addr:value IN ('198.51.100.1', '198.51.100.2')]", false, false));
        // The IPv6 value is kept here with ipv6Support true, while a lone ipv6-addr pattern with
        // the flag false yields nothing in the next test.
        assertEquals(List.of("IPV4 198.51.100.1", "IPV6 2001:db8::1"),
                indicators("[ipv4-addr:value = '198.51.100.1'] OR ([ipv6-addr:value = '2001:db8::1'])", false, true));
        // hostname is treated like domain-name, and both are typed DOMAIN, once resolveDomains is
        // true.
        assertEquals(List.of("DOMAIN a.example", "DOMAIN b.example"),
                indicators("[domain-name:value = 'a.example' OR hostname:value = 'b.example']", true, false));
    }

    @Test
    void stixPatternsThatAreSkipped() {
        // Each of these must yield nothing: AND, FOLLOWEDBY, WITHIN and START/STOP qualifiers,
        // negations, ISSUBSET, and non-address objects, even when one side alone would give an IP.
        // The last two cases show IPv6 and domains dropped when their flags are false.
        for (String pattern : List.of(
                "[ipv4-addr:value = '198.51.100.1' AND network-traffic:dst_port = 443]",
                "[ipv4-addr:value = '198.51.100.1'] AND [ipv4-addr:value = '198.51.100.2']",
                "[ipv4-addr:value = '198.51.100.1'] FOLLOWEDBY [ipv4-addr:value = '198.51.100.2']",
                "[ipv4-addr:value = '198.51.100.1'] WITHIN 300 SECONDS",
                "[ipv4-addr:value = '198.51.100.1'] START t'2024-01-01T00:00:00Z' STOP t'2024-02-01T00:00:00Z'",
                "[ipv4-addr:value NOT = '198.51.100.1']",
                "[ipv4-addr:value != '198.51.100.1']",
                "[ipv4-addr:value NOT IN ('198.51.100.1')]",
                "[ipv4-addr:value ISSUBSET '198.51.100.0/24']",
                "[file:name = 'a.exe']",
                "[ipv6-addr:value = '2001:db8::1']",
                "[domain-name:value = 'a.example']")) {
            // The pattern is the assertion message, so a failure names its case.
            assertEquals(List.of(), indicators(pattern, false, false), pattern);
        }
    }

    @Test
    void taxiiFollowsTheNextTokenThenTheDateAddedLast() throws Exception {
        // %s takes the address; each page below returns one indicator, so the order of the result
        // shows the order of the requests.
        String object = "{\"type\":\"indicator\",\"pattern_type\":\"stix\",\"pattern\":\"[ipv4-addr:value = '%s']\"}";
        try (FeedServer server = new FeedServer()) {
            // Page 1 sets more with next "n 2", expected back form-encoded as next=n+2. Page 2 has
            // more but no next, only the X-TAXII-Date-Added-Last header, so the third request
            // switches to added_after with colons encoded as %3A. Page 3 sets more false and ends
            // paging.
            server.put("/objects/", "{\"more\":true,\"next\":\"n 2\",\"objects\":[" + object.formatted("198.51.100.1")
                            + "]}")
                    .put("/objects/?next=n+2", "{\"more\":true,\"objects\":[" + object.formatted("198.51.100.2") + "]}",
                            "X-TAXII-Date-Added-Last", "2024-01-01T00:00:00Z")
                    .put("/objects/?added_after=2024-01-01T00%3A00%3A00Z",
                            "{\"more\":false,\"objects\":[" + object.formatted("198.51.100.3") + "]}");
            // The password is expected to go out as a Bearer token, which the first recorded
            // request must end with.
            TaxiiAgent agent = TaxiiAgent.builder().name("c1").serverUrl(server.url("/objects/")).password("t0k")
                    .build();
            agent.init(AgentOperation.RUN_NOW);
            // A null writer is passed, and the indicators are read from getCollection instead.
            agent.readWatchList(null);
            assertEquals(List.of("198.51.100.1", "198.51.100.2", "198.51.100.3"),
                    agent.getCollection().getIndicators().stream().map(Indicator::getValue).toList());
            // Exactly three requests: no page is fetched twice, and none is fetched after more is
            // false.
            assertEquals(3, server.requests.size());
            assertTrue(server.requests.get(0).endsWith("Bearer t0k"), server.requests.get(0));
        }
    }

    @Test
    void failedFeedsLeaveARowOnlyWhenAskedAndAllFailedFailsTheRun() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        // Every ILogService call, whatever its method, is recorded as its name plus arguments and
        // returns null, so the test can look for the warning key.
        ILogService logService = (ILogService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILogService.class}, (proxy, method, args) -> {
                    warnings.add(method.getName() + Arrays.deepToString(args));
                    return null;
                });
        try (FeedServer server = new FeedServer()) {
            server.put("/ok.txt", "198.51.100.1\n");
            String ok = row("ok", server.url("/ok.txt"));
            String gone = row("gone", server.url("/gone.txt"));
            // One agent serves all three runs; run stops it with CANCEL after each one, before the
            // next configure and init.
            ThreatFeedsAgent10051 agent = new ThreatFeedsAgent10051();
            agent.setLogService(logService);

            // With param 1 at 0, the unreadable feed is only logged and leaves no row.
            assertEquals("198.51.100.1,ok\n", run(agent, "0", ok + gone));
            assertTrue(warnings.get(0).contains("threat.feeds.read.failed"), warnings.toString());
            assertEquals("198.51.100.1,ok\n0.0.0.0,{{error}}gone{{error}}\n", run(agent, "1", ok + gone));
            // With no feed readable, the run throws rather than sending an empty list.
            assertThrows(WatchListException.class, () -> run(agent, "0", gone));
        }
    }

    /**
     * Name, URL and an empty third value, the same columns as the feed rows in
     * ThreatFeedAgentsTest.
     */
    private static String row(String name, String url) {
        return "<dataRecord><value>" + name + "</value><value>" + url + "</value><value></value></dataRecord>";
    }

    /** configures the agent as the updater does with the controller's XML, then runs it now */
    private static String run(IAgent agent, String ignoreInvalidFeeds, String feedRows) throws Exception {
        // Parameters 2 to 5 are fixed, so only param 1 and the feed rows vary. List 2 is left
        // empty, so only feeds are read.
        String xml = "<agent><customParam><id>1</id><value>" + ignoreInvalidFeeds + "</value></customParam>"
                + "<customParam><id>2</id><value>http://127.0.0.1</value></customParam>"
                + "<customParam><id>3</id><value></value></customParam>"
                + "<customParam><id>4</id><value>10</value></customParam>"
                + "<customParam><id>5</id><value>0</value></customParam>"
                + "<watchList><id>1</id><dataSet>" + feedRows + "</dataSet></watchList>"
                + "<watchList><id>2</id><dataSet></dataSet></watchList></agent>";
        ConfigurableAgent conf = (ConfigurableAgent) JAXBContext.newInstance(ConfigurableAgent.class)
                .createUnmarshaller().unmarshal(new StringReader(xml));
        // Parameters and lists must be applied before init, which the updater also does before a
        // run.
        agent.updateCustomParams(conf.getCustomParams());
        agent.updateListParams(conf.getWatchLists());
        agent.init(AgentOperation.RUN_NOW);
        StringWriter out = new StringWriter();
        // stop runs in finally, so a run that throws still cancels the agent before assertThrows
        // returns or the next call reuses it.
        try {
            agent.readWatchList(out);
        } finally {
            agent.stop(AgentOperation.CANCEL);
        }
        return out.toString();
    }
}
