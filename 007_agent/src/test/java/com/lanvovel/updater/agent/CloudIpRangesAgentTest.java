/*
 * Runs the cloud IP range agent 202010 against a local HTTP server that serves one fixed feed per
 * provider, then checks the range merging on its own. run() builds the configuration, lets the
 * parent fetch the feeds, reads the two child agents' lists and finishes the parent, in that
 * order. Warn calls on the log service are captured through a dynamic proxy so a test can assert
 * on them, and the controller service proxy answers every call with null.
 */
package com.lanvovel.updater.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.impl.AgentManager;
import com.lanvovel.updater.agent.range.DisjointCloudServiceRanges;
import com.lanvovel.updater.agent.range.Range4;
import com.lanvovel.updater.agent.range.Range6;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Agent 202010 reads the four providers' feeds from a local server; its children write the
 * disjoint IPv4 and IPv6 ranges.
 */
class CloudIpRangesAgentTest {

    /**
     * The AWS feed has a /16 overlapped by a /22 that is listed twice, once as AMAZON and once as
     * EC2, plus two adjacent S3 /23 blocks. The Azure entry mixes an IPv4 and an IPv6 prefix and
     * has an empty systemService.
     */
    private static final Map<String, String> FEEDS = Map.of(
            "/aws.json", """
                {"prefixes":[{"ip_prefix":"52.94.0.0/16","region":"us-west-2","service":"AMAZON"},
                 {"ip_prefix":"52.94.76.0/22","region":"us-west-2","service":"AMAZON"},
                 {"ip_prefix":"52.94.76.0/22","region":"us-west-2","service":"EC2"},
                 {"ip_prefix":"3.5.140.0/23","region":"eu","service":"S3"},{"ip_prefix":"3.5.142.0/23","region":"eu","service":"S3"}],
                 "ipv6_prefixes":[{"ipv6_prefix":"2600:1f14::/35","region":"us-west-2","service":"AMAZON"}]}""",
            "/azure.json", """
                {"values":[{"name":"AzureStorage.WestEurope","properties":{"region":"westeurope","systemService":"",
                 "addressPrefixes":["13.69.40.0/24","2a01:111:f100:2000::/52"]}}]}""",
            "/gcp.json", """
                {"prefixes":[{"ipv4Prefix":"34.80.0.0/15","service":"Google Cloud","scope":"asia-east1"}]}""",
            "/oci.json", """
                {"regions":[{"region":"us-phoenix-1","cidrs":[{"cidr":"129.146.0.0/21","tags":["OSN","OBJECT_STORAGE"]}]}]}""");

    private final List<Object[]> warnings = new ArrayList<>();
    /**
     * Every call returns null, and calls named warn also have their argument array recorded.
     */
    private final ILogService logService = (ILogService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ILogService.class}, (p, m, args) -> m.getName().equals("warn") && warnings.add(args) ? null : null);
    private final IControllerService ctrlService = (IControllerService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IControllerService.class}, (p, m, args) -> null);
    private final HttpServer server = feedServer();

    private static HttpServer feedServer() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", ex -> {
                // Any path not in FEEDS gets a 404 with no body (length -1), which is how a
                // failing provider is produced.
                String body = FEEDS.get(ex.getRequestURI().getPath());
                byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            s.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url(String path) {
        // An empty path maps to an empty parameter value, which is how a blank provider is
        // configured.
        return path.isEmpty() ? "" : "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Configures 202010 as the controller does, runs it as the agent task does (parent first, then
     * its children) and returns the children's lists.
     */
    private List<String> run(String aws, String azure, String gcp, String oci) throws IOException {
        AgentManager agents = new AgentManager(logService, ctrlService);
        ConfigurableAgent conf = new ConfigurableAgent();
        conf.setId(202010);
        List<CustomParameter> params = new ArrayList<>();
        // Parameters get ids 1 to 5 in this order, and the third always gets an empty value.
        String[] values = {url(aws), url(azure), "", url(gcp), url(oci)};
        for (int i = 0; i < values.length; i++) {
            CustomParameter p = new CustomParameter(i + 1, null, null, null);
            p.setValue(values[i]);
            params.add(p);
        }
        conf.setCustomParams(params);
        agents.configureAgent(conf);
        AgentHierarchy ah = agents.getAgentHierarchy(202010);
        ah.init(AgentOperation.RUN_NOW);
        // The parent fetches and merges the feeds, and whatever it writes itself is discarded.
        ah.getParent().readWatchList(Writer.nullWriter());
        List<String> lists = new ArrayList<>();
        // The assertions show that 100625 writes the IPv4 list and 100626 the IPv6 list; both are
        // read after the parent's run and before finish.
        for (int id : new int[] {100625, 100626}) {
            StringWriter out = new StringWriter();
            agents.getAgent(id).readWatchList(out);
            lists.add(out.toString());
        }
        ah.getParent().finish();
        return lists;
    }

    @Test
    void runNowSendsDisjointMergedRangesOfEveryProvider() throws IOException {
        List<String> lists = run("/aws.json", "/azure.json", "/gcp.json", "/oci.json");
        assertEquals("""
                3.5.140.0,3.5.143.255,AWS,S3,eu
                13.69.40.0,13.69.40.255,Azure,AzureStorage,westeurope
                34.80.0.0,34.81.255.255,GCP,Google Cloud,asia-east1
                52.94.0.0,52.94.75.255,AWS,AMAZON,us-west-2
                52.94.76.0,52.94.79.255,AWS,EC2,us-west-2
                52.94.80.0,52.94.255.255,AWS,AMAZON,us-west-2
                129.146.0.0,129.146.7.255,OCI,OSN/OBJECT_STORAGE,us-phoenix-1
                """, lists.get(0));
        assertEquals("""
                2600:1f14::,2600:1f14:1fff:ffff:ffff:ffff:ffff:ffff,AWS,AMAZON,us-west-2
                2a01:111:f100:2000::,2a01:111:f100:2fff:ffff:ffff:ffff:ffff,Azure,AzureStorage,westeurope
                """, lists.get(1));
    }

    @Test
    void aBlankProviderIsSkippedAndAFailingOneIsReported() throws IOException {
        // AWS gets a 404 and GCP is blank; the blank provider raises no warning, so the single
        // warning is the 404's.
        List<String> lists = run("/missing.json", "/azure.json", "", "/oci.json");
        assertEquals("13.69.40.0,13.69.40.255,Azure,AzureStorage,westeurope\n"
                + "129.146.0.0,129.146.7.255,OCI,OSN/OBJECT_STORAGE,us-phoenix-1\n", lists.get(0));
        assertEquals(1, warnings.size());
        assertEquals("cloud.ip.ranges.failed", warnings.get(0)[1]);
        // The second warn argument is the message key, and the third is an array whose second
        // element carries the cause.
        assertTrue(((Object[]) warnings.get(0)[2])[1].toString().contains("HTTP 404"));
    }

    @Test
    void theBetterRankWinsWhereRangesOverlap() {
        DisjointCloudServiceRanges disjoint = new DisjointCloudServiceRanges();
        List<Range4> ranges4 = disjoint.disjoint4(List.of(
                Range4.build("P", "r", "all", "0.0.0.0/0"),
                Range4.build("P", "r", "top", "255.255.255.0/24"),
                Range4.build("B", "r", "a", "10.0.0.0/8"),
                Range4.build("A", "r", "a", "10.0.0.0/8")));
        // Each printed range ends with /rank, the prefix length, and the /0 is split around the
        // two more specific ranges. Of the two equal /8 ranges the output keeps B, which is listed
        // first. The print shows the provider for rank 8 and the service name otherwise.
        assertEquals("0.0.0.0-9.255.255.255/0 all, 10.0.0.0-10.255.255.255/8 B, 11.0.0.0-255.255.254.255/0 all,"
                + " 255.255.255.0-255.255.255.255/24 top", ranges4.stream()
                .map(r -> r.getRange() + " " + (r.getRank() == 8 ? r.getProvider() : r.getServiceName()))
                .collect(Collectors.joining(", ")));

        List<Range6> ranges6 = disjoint.disjoint6(List.of(
                Range6.build("P", "r", "all", "::/0"),
                Range6.build("P", "r", "top", "ffff::/16")));
        // The IPv6 /0 keeps rank 0 and stops just below ffff::, where the /16 takes over.
        assertEquals(List.of(new IP6Range(0, InetAddressUtils.ip6StringToInt128("::"),
                        InetAddressUtils.ip6StringToInt128("fffe:ffff:ffff:ffff:ffff:ffff:ffff:ffff")),
                InetAddressUtils.cidr6ToRange("ffff::/16")),
                ranges6.stream().map(Range6::getRange).toList());
        assertEquals(new IP4Range(24, -256, -1), InetAddressUtils.cidrToRange("255.255.255.7/24"));
    }
}
