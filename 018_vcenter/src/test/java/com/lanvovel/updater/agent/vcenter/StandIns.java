package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.stubs.nsx.NsxStandIn;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.impl.AgentManager;

import jakarta.xml.bind.JAXBContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-ins the vCenter agents run against in the tests, started once for all of them: the
 * vCenter simulator (stubs/vcsim, built by .ci/run) on a free port, the NSX stand-in with three
 * virtual wires in two pages, and a UDP collector for the IPFIX sampling options. Also the log and
 * controller services the agents are given, recording what they are told.
 */
final class StandIns {

    static final String VC_USER = "administrator";
    static final String VC_PASSWORD = "vcpass";
    static final String NSX_USER = "admin";
    static final String NSX_PASSWORD = "secret";
    static final String VC_UUID = "dbed6e0c-bd88-4ef6-b594-21283e1c677f";

    /**
     * Host and port of the simulator, as host:port, taken from its first output line.
     */
    static final String VCENTER;
    static final int COLLECTOR_PORT;
    static final String NSX;
    /**
     * Every received datagram, trimmed to its real length, in arrival order. The queue is
     * unbounded and nothing here drains it.
     */
    static final BlockingQueue<byte[]> IPFIX = new LinkedBlockingQueue<>();

    static {
        try {
            // Set first so they are in place before any test code that reads them runs.
            System.setProperty("vcenterTlsVerifyEnable", "false");
            System.setProperty("vcenterHostnameVerifierEnable", "false");
            // Port 0 lets the system pick a free port, which is read back below and passed to the
            // simulator.
            DatagramSocket collector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread receiver = new Thread(() -> {
                while (true) {
                    // A fresh 2048-byte buffer per packet, so a longer datagram is cut to 2048
                    // bytes, and copyOf keeps only the bytes received.
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    try {
                        collector.receive(p);
                    } catch (Exception e) {
                        // Any receive failure ends the thread quietly, and later packets are not
                        // collected.
                        return;
                    }
                    IPFIX.add(Arrays.copyOf(p.getData(), p.getLength()));
                }
            });
            // Daemon, so the endless loop does not keep the JVM alive after the tests.
            receiver.setDaemon(true);
            receiver.start();
            COLLECTOR_PORT = collector.getLocalPort();
            VCENTER = startSimulator(COLLECTOR_PORT);

            Path dir = Files.createDirectories(Path.of("target", "nsx"));
            Path wires = dir.resolve("virtualwires.xml");
            // Three wires backed by dvportgroup-101, -102 and -13. At two per page, the third
            // falls on the second page.
            Files.writeString(wires, "<virtualWires>" + wire(1, "dvportgroup-101") + wire(2, "dvportgroup-102")
                    + wire(3, "dvportgroup-13") + "</virtualWires>");
            Path trust = dir.resolve("nsx-trust.p12");
            // Besides port 0 for a free port, the arguments give the credentials, the wires file,
            // page size 2, and the key store, its password and the trust store under target/nsx.
            NsxStandIn nsx = new NsxStandIn(0, NSX_USER, NSX_PASSWORD, wires, 2, dir.resolve("nsx.p12"), "changeit", trust);
            NSX = "127.0.0.1:" + nsx.getPort();
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            // The class becomes unusable, and later uses in the same JVM fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandIns() {
    }

    /**
     * Builds one virtualWire element. n gives the object id, the name and a vdnId of 500n; for
     * example, n = 3 gives virtualwire-3, wire-3 and 5003.
     */
    private static String wire(int n, String portGroup) {
        return "<virtualWire><objectId>virtualwire-" + n + "</objectId><name>wire-" + n + "</name><vdnId>500" + n
                + "</vdnId><vdsContextWithBacking><backingType>portgroup</backingType><backingValue>" + portGroup
                + "</backingValue></vdsContextWithBacking></virtualWire>";
    }

    private static String startSimulator(int collectorPort) throws Exception {
        // The vcsim system property overrides the path. The default is relative to the working
        // directory.
        Path binary = Path.of(System.getProperty("vcsim", "../stubs/vcsim/vcsim"));
        if (!Files.isExecutable(binary)) {
            throw new IllegalStateException(binary.toAbsolutePath() + " is missing: build it as .ci/run and the README say");
        }
        Process sim = new ProcessBuilder(binary.toString(), "-listen", "127.0.0.1:0",
                "-collector", "127.0.0.1:" + collectorPort, "-user", VC_USER, "-password", VC_PASSWORD)
                .redirectErrorStream(true).start();
        // Kills the simulator when the JVM exits, since nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(sim::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(sim.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        Matcher m = line == null ? null : Pattern.compile("https://([^/]+)/sdk").matcher(line);
        if (m == null || !m.find()) {
            throw new IllegalStateException("vCenter simulator did not start: " + line);
        }
        // Keeps reading the rest of the output so the simulator never stalls on a full pipe.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return m.group(1);
    }

    /**
     * The agents of this part as the program loads them, with the given services.
     */
    static AgentManager agents(ILogService logService, IControllerService ctrlService) {
        return new AgentManager(logService, ctrlService);
    }

    /**
     * Configures 102640 as the controller does: its watch lists in the project's wire format, the
     * credentials rows first (list 1), then the VDS rows (list 2, data set 26402) and an empty
     * port group list (3, data set 26403).
     */
    static void configure(AgentManager agents, List<String[]> credentials, String... vdsRows) throws Exception {
        // The XML is built by hand. Each credentials array becomes one record of data set 26401.
        StringBuilder xml = new StringBuilder("<agent><id>102640</id><watchList><id>1</id><dataSet><id>26401</id>");
        credentials.forEach(row -> xml.append(record(row)));
        xml.append("</dataSet></watchList><watchList><id>2</id><dataSet><id>26402</id>");
        for (String row : vdsRows) {
            // Each VDS row is one comma-separated string. Limit -1 keeps trailing empty fields, so
            // "a,," gives three values.
            xml.append(record(row.split(",", -1)));
        }
        xml.append("</dataSet></watchList><watchList><id>3</id><dataSet><id>26403</id></dataSet></watchList></agent>");
        // A new JAXBContext is created on every call, and the unmarshalled agent is handed to the
        // manager as its configuration.
        agents.configureAgent((ConfigurableAgent) JAXBContext.newInstance(ConfigurableAgent.class)
                .createUnmarshaller().unmarshal(new StringReader(xml.toString())));
    }

    private static String record(String... values) {
        StringBuilder r = new StringBuilder("<dataRecord>");
        for (String v : values) {
            // Values are written as is, without escaping, so each must be plain text with no XML
            // markup characters.
            r.append("<value>").append(v).append("</value>");
        }
        return r.append("</dataRecord>").toString();
    }

    static String[] credentials(String vcPassword, String nsxPassword) {
        // Nine columns in list 1 order: vCenter address, user and password, three empty fields,
        // then NSX address, user and password.
        return new String[] {VCENTER, VC_USER, vcPassword, "", "", "", NSX, NSX_USER, nsxPassword};
    }

    /**
     * Runs 102640 and its children as the agent task does (parent, each child, then the parent's
     * finish) and returns each child's list by agent id.
     */
    static Map<Integer, String> run(AgentManager agents) throws Exception {
        AgentHierarchy ah = agents.getAgentHierarchy(102640);
        // init must come first. The parent's own list goes to a null writer, so only the
        // children's output is returned.
        ah.init(AgentOperation.RUN_NOW);
        ah.getParent().readWatchList(Writer.nullWriter());
        // Keyed by child agent id. A child id seen twice keeps the later output.
        Map<Integer, String> lists = new ConcurrentHashMap<>();
        try {
            for (AgentHierarchy.ChildAgent child : ah.getChildren()) {
                StringWriter out = new StringWriter();
                child.getAgent().readWatchList(out);
                lists.put(child.getAgent().getId(), out.toString());
            }
        } finally {
            // Runs even when a child throws, so the parent is finished before the exception
            // reaches the test.
            ah.getParent().finish();
        }
        return lists;
    }

    /** Records the coded messages: level, code, message key, arguments. */
    static ILogService logService(List<List<Object>> messages) {
        return (ILogService) Proxy.newProxyInstance(StandIns.class.getClassLoader(), new Class<?>[] {ILogService.class},
                (p, m, args) -> {
                    // Only three-argument calls whose first argument is an Integer are kept, as
                    // the method name, that integer, the second argument and the third as a list.
                    // Every call returns null.
                    if (args != null && args.length == 3 && args[0] instanceof Integer) {
                        messages.add(List.of(m.getName(), args[0], args[1], Arrays.asList((Object[]) args[2])));
                    }
                    return null;
                });
    }

    /** Records the data sets the agent updates: data set id to CSV, the latest one kept. */
    static IControllerService ctrlService(Map<Long, String> dataSets) {
        return (IControllerService) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
                new Class<?>[] {IControllerService.class}, (p, m, args) -> {
                    if (m.getName().equals("updateDataSet")) {
                        // args[1] is the data set id and args[2] a stream read fully as UTF-8. A
                        // later update of the same id replaces the earlier text.
                        dataSets.put((Long) args[1], new String(((InputStream) args[2]).readAllBytes(), StandardCharsets.UTF_8));
                    }
                    return null;
                });
    }

    /**
     * A thread-safe list, so agents can log from other threads while a test reads it.
     */
    static List<List<Object>> messages() {
        return new CopyOnWriteArrayList<>();
    }
}
