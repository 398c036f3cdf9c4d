/*
 * Serves a fixed reputation feed from an HTTP server on a loopback port the system picks, points
 * agent 100520 at it through custom parameter 1, runs its hierarchy now and compares the child
 * agent's CSV with the expected rows. The log and controller services are dynamic proxies that
 * answer every call with null. The calls run in this order: init, then the parent's readWatchList,
 * then the child's readWatchList, then finish. The parent's output goes to a null writer, and only
 * the child's output is checked.
 */
package com.lanvovel.updater.agent.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.impl.AgentManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Agent 100520 reads a reputation file from a local server; its child 100521 writes each IP with
 * its class bitmask.
 */
class HostReputationAgentTest {

    @Test
    void runNowWritesEachIpWithItsClassBits() throws IOException {
        byte[] feed = """
                # AlienVault-style reputation
                203.0.113.5 # Malware IP;Spamming
                198.51.100.7 # Scanning Host
                198.51.100.7 # C&C;Something new
                not an ip # APT
                """.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reputation.snort", ex -> {
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        server.start();
        try {
            AgentManager agents = new AgentManager(
                    (ILogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILogService.class}, (p, m, a) -> null),
                    (IControllerService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IControllerService.class}, (p, m, a) -> null));
            CustomParameter url = new CustomParameter(1, null, null, null);
            url.setValue("http://127.0.0.1:" + server.getAddress().getPort() + "/reputation.snort");
            ConfigurableAgent conf = new ConfigurableAgent();
            conf.setId(100520);
            conf.setCustomParams(List.of(url));
            agents.configureAgent(conf);

            AgentHierarchy ah = agents.getAgentHierarchy(100520);
            ah.init(AgentOperation.RUN_NOW);
            ah.getParent().readWatchList(Writer.nullWriter());
            StringWriter out = new StringWriter();
            agents.getAgent(100521).readWatchList(out);
            ah.getParent().finish();
            // Scanning Host 2 | C&C 32 | unknown 1; Malware IP 8 | Spamming 16
            assertEquals("198.51.100.7,35\n203.0.113.5,24\n", out.toString());
        } finally {
            server.stop(0);
        }
    }
}
