/*
 * Drives a BmpAgent end to end over loopback sockets: configure builds the controller's agent XML
 * and feeds its parameters and watch lists to the agent, init starts it, and the test then plays a
 * router by writing BMP frames built by BmpFrames. Results are read back through readWatchList for
 * the full list and through getDataSetOperations for later differences, with text shortening each
 * operation for comparison. The agent is stopped with CANCEL after every test; the last test
 * builds a BmpDispatcherImpl on its own to time reconnection.
 */
package com.lanvovel.updater.agent.bgp;

import static com.lanvovel.updater.agent.bgp.BmpFrames.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.bgp.bmp.BmpDeviceFactory;
import com.lanvovel.updater.agent.bgp.bmp.BmpDeviceImpl;
import com.lanvovel.updater.agent.bgp.bmp.BmpDispatcherImpl;

import jakarta.xml.bind.JAXB;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.opendaylight.protocol.bmp.impl.session.DefaultBmpSessionFactory;
import org.opendaylight.protocol.concepts.KeyMapping;

class BmpAgentTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own agent.
     */
    private final BmpAgent agent = new BmpAgent();

    @AfterEach
    void stop() {
        agent.stop(AgentOperation.CANCEL);
    }

    /**
     * Configures the agent from the controller's agent XML: custom parameters (listening address,
     * port, dump timeout, log level), then the device rows and logging rows, each row's values
     * separated by commas.
     */
    private void configure(String address, int port, String deviceRows, String loggingRows) {
        ConfigurableAgent conf = JAXB.unmarshal(new StringReader("<agent>"
            + "<customParam><id>1</id><value>" + address + "</value></customParam>"
            + "<customParam><id>2</id><value>" + port + "</value></customParam>"
            + "<customParam><id>3</id><value>5</value></customParam>"
            + "<customParam><id>4</id><value>INFO</value></customParam>"
            + "<watchList><id>1</id><dataSet>" + records(deviceRows) + "</dataSet></watchList>"
            + "<watchList><id>2</id><dataSet>" + records(loggingRows) + "</dataSet></watchList></agent>"),
            ConfigurableAgent.class);
        agent.updateCustomParams(conf.getCustomParams());
        agent.updateListParams(conf.getWatchLists());
    }

    /**
     * Rows are split on ";" and values on ","; for example "a,b;c" gives two dataRecord elements,
     * the first with values a and b, the second with c, and an empty string gives none.
     */
    private static String records(String rows) {
        return rows.isEmpty() ? "" : "<dataRecord><value>" + rows.replace(";", "</value></dataRecord><dataRecord><value>")
            .replace(",", "</value><value>") + "</value></dataRecord>";
    }

    private String readWatchList() throws Exception {
        StringWriter out = new StringWriter();
        agent.readWatchList(out);
        return out.toString();
    }

    /**
     * An operation as the controller receives it, shortened to "id OPERATION v0,...,v20".
     */
    static String text(DataSetOps op) {
        StringWriter w = new StringWriter();
        JAXB.marshal(op, w);
        // The XML declaration and all whitespace are removed first so the later patterns match
        // without spacing; a value that contains spaces loses them too.
        return w.toString().replaceAll("(?s)<\\?xml.*?\\?>|\\s", "")
            .replaceAll("<dataSetOps><id>(\\d+)</id><operation>(\\w+)</operation>", "$1 $2 ")
            .replace("</value><value>", ",").replaceAll("</?value>|</dataSetOps>", "");
    }

    /**
     * A router connecting to the agent's server, which binds in the background.
     */
    private static Socket connect(int port) throws Exception {
        // Up to 101 attempts 50 ms apart, about 5 s in all, before the last ConnectException is
        // rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() throws Exception {
        // The probe socket is closed before the port is returned, so the agent can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void passiveRouterSendsItsRibToTheServerThenOnlyTheDifferenceIsSent() throws Exception {
        int port = freePort();
        configure("127.0.0.1", port, "127.0.0.5,127.0.0.1,0,", "");
        agent.init(AgentOperation.SCHEDULE);

        try (Socket router = connect(port)) {
            OutputStream out = router.getOutputStream();
            out.write(initiation());
            out.write(peerUp());
            out.write(update(null, attributes(origin(), asPath(65001, 65002, 65003, 65004, 65005), nextHop("127.0.0.2"),
                communities(65001, 100, 65001, 200), extendedCommunity(2, 65001, 7)), "10.1.0.0/16"));
            out.write(update(null, attributes(origin(), asPath(65010), nextHop("127.0.0.2"), unknownAttribute()),
                "10.2.0.0/24"));
            out.write(update(null, attributes(origin(), asPath(65020), mpReachVpnIpv4("127.0.0.3", (65001L << 32) | 7,
                "10.3.0.0/24"))));
            out.write(update(null, attributes(origin(), asPath(65030), mpReachIpv6("::1", "2001:db8:1::/48"))));
            out.write(endOfRib());

            // no saved dump yet: the whole watch list is sent, once End-of-RIB has come
            assertNull(agent.getDataSetOperations());
            // Columns: the row's first value, next hop, prefix, length, four AS numbers (65005 of
            // the five sent is dropped), route distinguisher, four community pairs, then the
            // extended community's type, subtype, AS and value; IPv4 lengths appear raised by 96,
            // so /16 reads 112 and /24 reads 120.
            String ipv4a = "127.0.0.5,::ffff:7f00:2,ffff0a010000,112,65001,65002,65003,65004,0,65001,100,65001,200,0,0,0,0,0,2,65001,7";
            // The unknown attribute does not drop the route; with no extended community the last
            // four columns read 255,255,0,0.
            String ipv4b = "127.0.0.5,::ffff:7f00:2,ffff0a020000,120,65010,0,0,0,0,0,0,0,0,0,0,0,0,255,255,0,0";
            // The distinguisher column holds (65001 << 32) | 7 = 279177169207303, and the next hop
            // comes from MP_REACH_NLRI.
            String vpn = "127.0.0.5,::ffff:7f00:3,ffff0a030000,120,65020,0,0,0,279177169207303,0,0,0,0,0,0,0,0,255,255,0,0";
            String ipv6 = "127.0.0.5,::1,20010db8000100000000000000000000,48,65030,0,0,0,0,0,0,0,0,0,0,0,0,255,255,0,0";
            assertEquals(ipv4a + "\n" + ipv4b + "\n" + vpn + "\n" + ipv6 + "\n", readWatchList());
            // After onSuccess, getDataSetOperations returns a difference instead of null.
            agent.onSuccess();

            out.write(update(new String[] {"10.2.0.0/24"}, attributes(origin(), asPath(65040), nextHop("127.0.0.2")),
                "10.4.0.0/24"));
            // The update is handled asynchronously, so the list is polled until the withdrawn
            // prefix is gone before the operations are read.
            while (readWatchList().contains("ffff0a020000")) {
                Thread.sleep(20);
            }
            List<String> ops = agent.getDataSetOperations().stream().map(BmpAgentTest::text).collect(Collectors.toList());
            assertEquals(List.of("1 UNSET " + ipv4b,
                "2 SET 127.0.0.5,::ffff:7f00:2,ffff0a040000,120,65040,0,0,0,0,0,0,0,0,0,0,0,0,255,255,0,0"), ops);
        }
    }

    @Test
    void agentConnectsToARouterThatListens() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // An empty listening address starts no server; the device row gives the router's
            // address and listening port, and with an empty first value the router's address fills
            // the first column.
            configure("", 9000, ",127.0.0.1," + listener.getLocalPort() + ",", "");
            agent.init(AgentOperation.RUN_NOW);

            try (Socket router = listener.accept()) {
                OutputStream out = router.getOutputStream();
                out.write(initiation());
                out.write(peerUp());
                out.write(update(null, attributes(origin(), asPath(65001), nextHop("127.0.0.2")), "10.1.0.0/16"));
                out.write(endOfRib());
                assertEquals("127.0.0.1,::ffff:7f00:2,ffff0a010000,112,65001,0,0,0,0,0,0,0,0,0,0,0,0,255,255,0,0\n",
                    readWatchList());
            }
        }
    }

    @Test
    void listeningAddressOfNoLocalInterfaceOrNothingToListenOrConnectToIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> configure("192.0.2.1", 9000, "", ""));
        configure("", 9000, "", "");
        assertThrows(NfiException.class, () -> agent.init(AgentOperation.RUN_NOW));
    }

    @Test
    void loggingRowLogsOnlyTheRouteMonitoringOfItsNextHops() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // Captures each formatted message logged by BmpDeviceImpl; the finally block detaches it
        // so later tests log as before.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = LoggerContext.getContext(false);
        context.getConfiguration().addLoggerAppender(context.getLogger(BmpDeviceImpl.class.getName()), appender);
        try {
            int port = freePort();
            configure("127.0.0.1", port, "127.0.0.1,127.0.0.1,0,", "127.0.0.1,127.0.0.3,1");
            agent.init(AgentOperation.SCHEDULE);
            try (Socket router = connect(port)) {
                OutputStream out = router.getOutputStream();
                out.write(initiation());
                out.write(peerUp());
                out.write(update(null, attributes(origin(), asPath(65001), nextHop("127.0.0.2")), "10.1.0.0/16"));
                out.write(update(null, attributes(origin(), asPath(65001), nextHop("127.0.0.3")), "10.3.0.0/16"));
                out.write(endOfRib());
                readWatchList();
            }
            assertTrue(logged.stream().anyMatch(m -> m.contains("127.0.0.3")));
            assertFalse(logged.stream().anyMatch(m -> m.contains("127.0.0.2")));
        } finally {
            context.getConfiguration().getLoggerConfig(BmpDeviceImpl.class.getName()).removeAppender("capture");
        }
    }

    @Test
    void clientConnectsAgainAtTheFixedDelayAfterItsSessionCloses() throws Exception {
        // The last argument, 300, is the reconnect delay, measured below in nanoseconds as at
        // least 300 ms.
        BmpDispatcherImpl dispatcher = new BmpDispatcherImpl(AgentUtils.initBmpContext().getBmpMessageRegistry(),
            new DefaultBmpSessionFactory(), 300);
        try (ServerSocket router = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Each accept gives up after 5 s, so a client that never reconnects fails the test
            // instead of hanging it.
            router.setSoTimeout(5000);
            dispatcher.createClient(new InetSocketAddress(router.getInetAddress(), router.getLocalPort()),
                new BmpDeviceFactory(new BgpInfo(1), Map.of(), null), KeyMapping.of());
            // Closing the first connection ends the client's session; the second accept is the
            // reconnect, timed from that close.
            router.accept().close();
            long closed = System.nanoTime();
            router.accept().close();
            assertTrue(System.nanoTime() - closed >= 300_000_000L);
        } finally {
            dispatcher.beforeClose();
            dispatcher.close();
        }
    }
}
