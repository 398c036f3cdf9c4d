/*
 * Runs agent 100501 through a real AgentManager against a local HTTP server that serves a fixed
 * rules text. configure sets custom parameter 2 to the URL and 3 to the line pattern, and run
 * initialises the agent with RUN_NOW, reads the parent's watch list and then finishes it. The
 * tests check which IPs are taken from matching lines and which settings or responses are refused.
 */
package com.lanvovel.updater.agent.cclist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.WatchListHttpException;
import com.lanvovel.updater.agent.impl.AgentManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Agent 100501 reads an Emerging-Threats-style rules file from a local server.
 */
class CCListAgentTest {

    private static final String RULES = """
            # comment 198.51.100.1
            alert ip $HOME_NET any -> [198.51.100.7,203.0.113.5] any (msg:"ET CNC group 1"; sid:2404000;)
            alert ip $HOME_NET any -> [192.0.2.10] any (msg:"ET CNC group 2"; sid:2404001;)
            alert ip $HOME_NET any -> [198.51.100.7,192.0.2.300,host10.0.0.1] any (msg:"ET CNC group 3";)
            pass ip any any -> [192.0.2.99] any
            """;

    private final HttpServer server = feedServer();
    /**
     * Both services are proxies whose every call returns null, so the manager runs with nothing
     * behind them.
     */
    private final AgentManager agents = new AgentManager(
            (ILogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILogService.class}, (p, m, a) -> null),
            (IControllerService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IControllerService.class}, (p, m, a) -> null));

    private static HttpServer feedServer() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", ex -> {
                boolean found = ex.getRequestURI().getPath().equals("/botcc.rules");
                byte[] bytes = RULES.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
                ex.getResponseBody().write(found ? bytes : new byte[0]);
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

    private void configure(String path, String pattern) {
        CustomParameter url = new CustomParameter(2, null, null, null);
        // Paths starting with "/" are resolved against the server's ephemeral port; anything else,
        // such as "no url", is passed on unchanged.
        url.setValue(path.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + path : path);
        CustomParameter linePattern = new CustomParameter(3, null, null, null);
        linePattern.setValue(pattern);
        ConfigurableAgent conf = new ConfigurableAgent();
        conf.setId(100501);
        conf.setCustomParams(List.of(url, linePattern));
        agents.configureAgent(conf);
    }

    private String run() throws IOException {
        AgentHierarchy ah = agents.getAgentHierarchy(100501);
        ah.init(AgentOperation.RUN_NOW);
        StringWriter out = new StringWriter();
        ah.getParent().readWatchList(out);
        ah.getParent().finish();
        return out.toString();
    }

    @Test
    void runNowSavesTheIpsOfMatchingLinesOnceInAscendingOrder() throws IOException {
        configure("/botcc.rules", "((^alert)|(^access-list .* deny)) .*");
        // 192.0.2.300 is out of bounds; 10.0.0.1 is glued to a host name but still an IP
        assertEquals("10.0.0.1\n192.0.2.10\n198.51.100.7\n203.0.113.5\n", run());
    }

    @Test
    void badSettingsAreRefusedAndA404FailsTheRun() {
        // An empty pattern, one that does not compile and a value that is not a URL are all
        // rejected when configuring.
        assertThrows(CustomParameterException.class, () -> configure("/botcc.rules", ""));
        assertThrows(CustomParameterException.class, () -> configure("/botcc.rules", "(alert"));
        assertThrows(CustomParameterException.class, () -> configure("no url", "alert.*"));
        // A well-formed URL passes configure; the 404 only surfaces when run fetches it, carried
        // as the exception's response code.
        configure("/missing.rules", "alert.*");
        assertEquals(404, assertThrows(WatchListHttpException.class, this::run).getHttpResponseCode());
    }
}
