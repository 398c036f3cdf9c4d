/*
 * Stand-in for the controller (NFO), not the real one. One process is one controller; a second
 * process on another port serves as an NFO peer. It serves, on one loopback TLS port:
 *  - HTTPS REST under /nfirapi/ (login, version, keep-alive, sync, targets, uploads, ...),
 *  - the Atmosphere websocket /nfirapi/updater/<uid>/subscribe (handshake, "X" heartbeats, tasks),
 *  - POST /admin/task (no session): push one task content XML to every subscriber,
 *  - an IPFIX collector on the UDP port of its server/config answer (see IpfixCollector).
 * What it answers comes from a config file a person edits (see ControllerConfig); what it
 * receives is written to an output folder, one file per upload, and said on stdout.
 */
package com.lanvovel.stubs.controller;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.updater.UpdaterContext;
import com.lanvovel.nf2sl.web.entity.ConfigElement;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.concurrent.ScheduledFuture;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ControllerStandIn {

    static final String API_PREFIX = "/nfirapi/";
    static final int MAX_CONTENT = 64 * 1024 * 1024;
    /** The updater's websocket client (AHC) takes frames of at most 10 KiB; longer tasks are split. */
    private static final int MAX_FRAME_CHARS = 8000;

    /** One file written to the output folder. */
    public record Upload(int number, String kind, Path file, String uid, int size) {

        /** The file's text. */
        public String text() {
            try {
                return Files.readString(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final int requestedPort;
    private final Path configFile;
    private final Path outDir;
    private final Path keystore;
    private final String storePass;
    private final Path truststore;
    private final Xml xml = new Xml();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final ChannelGroup subscribers = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final AtomicLong nextTaskId = new AtomicLong(100);
    private final List<Upload> uploads = new ArrayList<>();
    private int numberBase;
    private volatile int boundPort;
    private long heartbeatMillis = 5000;

    private ControllerConfig config;
    private FileTime configTime;
    private long configSize;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;
    private ScheduledFuture<?> heartbeat;
    private IpfixCollector collector;

    /**
     * @param port        0 picks a free port (see {@link #getPort()})
     * @param configFile  null answers with the defaults of ControllerConfig
     * @param keystore    PKCS12, created with keytool when missing
     * @param truststore  PKCS12 that gets the key store's certificate; may be null
     */
    public ControllerStandIn(int port, Path configFile, Path outDir, Path keystore, String storePass, Path truststore) {
        this.requestedPort = port;
        this.boundPort = port;
        this.configFile = configFile;
        this.outDir = outDir;
        this.keystore = keystore;
        this.storePass = storePass;
        this.truststore = truststore;
    }

    public static void main(String[] args) throws Exception {
        // Netty logs through java.util.logging here: the log4j2.xml of the updater jar in lib/
        // would otherwise send its warnings to the updater's log file.
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) {
                System.err.println("Usage: ControllerStandIn --port=18443 --config=conf/controller.xml --out=out"
                        + " [--keystore=conf/controller.p12 --storepass=changeit --truststore=conf/trust.p12]"
                        + " [--heartbeat=5 (seconds)]");
                System.exit(2);
            }
            opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        String trust = opts.getOrDefault("truststore", "conf/trust.p12");
        ControllerStandIn standIn = new ControllerStandIn(Integer.parseInt(opts.getOrDefault("port", "18443")),
                Path.of(opts.getOrDefault("config", "conf/controller.xml")),
                Path.of(opts.getOrDefault("out", "out")),
                Path.of(opts.getOrDefault("keystore", "conf/controller.p12")),
                opts.getOrDefault("storepass", "changeit"), trust.isEmpty() ? null : Path.of(trust));
        standIn.setHeartbeatMillis((long) (Double.parseDouble(opts.getOrDefault("heartbeat", "5")) * 1000));
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        standIn.serverChannel.closeFuture().sync();
    }

    /**
     * Starts an updater (uid edfn1, user updater, password pw) aimed at this stand-in and trusting
     * its certificate, with its custom CA store in cacerts: the program as the tests run it.
     */
    public UpdaterContext startUpdater(Path cacerts) {
        UpdaterContext updater = new UpdaterContext();
        updater.init("--uri=https://127.0.0.1:" + getPort() + "/nfirapi", "--uid=edfn1", "--user=updater",
                "--password=pw", "--truststoreFile=" + truststore, "--truststorePass=" + storePass,
                "--truststoreType=PKCS12", "--cacertsFile=" + cacerts, "--cacertsPass=changeit");
        updater.refresh();
        updater.start();
        return updater;
    }

    public ControllerStandIn setHeartbeatMillis(long millis) {
        this.heartbeatMillis = millis;
        return this;
    }

    public ControllerStandIn start() throws Exception {
        KeyStores.ensure(keystore, storePass, truststore);
        SslContext ssl = KeyStores.serverContext(keystore, storePass);
        Files.createDirectories(outDir);
        // Numbering goes on after the files of an earlier run, so none is overwritten.
        try (Stream<Path> files = Files.list(outDir)) {
            numberBase = files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d{4,9}-.*"))
                    .mapToInt(n -> Integer.parseInt(n.substring(0, n.indexOf('-')))).max().orElse(0);
        }
        config();
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        serverChannel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_CONTENT), new ControllerHandler(ControllerStandIn.this));
                    }
                })
                .bind("127.0.0.1", requestedPort).sync().channel();
        heartbeat = workerGroup.scheduleAtFixedRate(() -> subscribers.writeAndFlush(new TextWebSocketFrame("X")),
                heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
        int port = getPort();
        boundPort = port;
        log("Controller stand-in (not the real controller) listening on 127.0.0.1:" + port);
        log("  REST  https://127.0.0.1:" + port + "/nfirapi   (updater --uri)");
        log("  WSS   wss://127.0.0.1:" + port + "/nfirapi/updater/<uid>/subscribe   (heartbeat every "
                + heartbeatMillis + " ms)");
        log("  admin POST https://127.0.0.1:" + port + "/admin/task   (body: one task content XML)");
        log("  config " + (configFile != null ? configFile : "none (defaults)") + ", uploads to " + outDir
                + ", trust store " + truststore);
        return this;
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        subscribers.close().awaitUninterruptibly(2, TimeUnit.SECONDS);
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
        }
        synchronized (this) {
            if (collector != null) {
                collector.close();
                collector = null;
            }
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
            workerGroup = null;
            log("Stopped");
        }
    }

    /** The bound port (the free one picked for port 0). */
    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public int subscriberCount() {
        return subscribers.size();
    }

    /** Pushes one task content XML (e.g. {@code <action><type>LOGS_REQUEST</type></action>}). */
    public long pushTask(String contentXml) {
        return pushTaskContent(xml.readTaskContent(contentXml));
    }

    /**
     * Wraps the content (one of the UpdaterTask @XmlSeeAlso classes) as UpdaterTask(nextTaskId,
     * content) and sends it to every subscriber.
     *
     * @return the task id
     * @throws IllegalStateException when nobody is subscribed
     */
    public long pushTaskContent(Object content) {
        List<Channel> targets = new ArrayList<>(subscribers);
        if (targets.isEmpty()) {
            throw new IllegalStateException("No subscriber");
        }
        long taskId = nextTaskId.getAndIncrement();
        String text = xml.writeTask(taskId, content);
        for (Channel ch : targets) {
            // One event-loop task per channel, so no heartbeat falls between the parts of a task.
            ch.eventLoop().execute(() -> {
                int start = 0;
                while (start < text.length()) {
                    int end = Math.min(text.length(), start + MAX_FRAME_CHARS);
                    if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                        end--;
                    }
                    ch.write(new TextWebSocketFrame(text.substring(start, end)));
                    start = end;
                }
                ch.flush();
            });
        }
        log("Pushed task " + taskId + " to " + targets.size() + " subscriber(s): " + Xml.compact(text));
        return taskId;
    }

    /** Every upload written so far, in order. */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Waits for an upload (already received or to come) that matches. */
    public synchronized Upload awaitUpload(Predicate<Upload> match, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        int seen = 0;
        while (true) {
            for (; seen < uploads.size(); seen++) {
                if (match.test(uploads.get(seen))) {
                    return uploads.get(seen);
                }
            }
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The IPFIX collector of the config's serverConfig, or null. */
    public synchronized IpfixCollector collector() {
        config();
        return collector;
    }

    // ---- used by ControllerHandler ----

    /** The server/config answer: the collector's port, 0 without a collector. */
    synchronized ConfigElement serverConfig() {
        ConfigElement answer = new ConfigElement();
        IpfixCollector c = collector();
        answer.setIpfixPort(c != null ? c.getPort() : 0);
        return answer;
    }

    /** Starts, moves or stops the collector as the config's serverConfig says. */
    private void collector(ControllerConfig c) throws IOException {
        int port = c.serverConfig != null ? c.serverConfig.getIpfixPort() : -1;
        if (collector != null && (port < 0 || port > 0 && port != collector.getPort())) {
            collector.close();
            collector = null;
        }
        if (collector == null && port >= 0) {
            collector = new IpfixCollector(port, outDir.resolve("ipfix.txt"), this::log);
        }
    }

    Xml xml() {
        return xml;
    }

    Set<String> sessions() {
        return sessions;
    }

    /**
     * The config, read again when its file changed. A broken edit keeps the previous config (and
     * fails only the first read).
     */
    synchronized ControllerConfig config() {
        if (configFile == null) {
            if (config == null) {
                config = withAgents(new ControllerConfig());
                ConfigurableAgent agent = new ConfigurableAgent();
                agent.setId(1);
                agent.setEnabled(true);
                agent.setStatus(AgentStatus.ENABLED);
                agent.setCronExpr("0 0 * * *");
                agent.setUpdaterId(config.updater.getId());
                config.updater.getAgents().add(agent);
            }
            return config;
        }
        try {
            FileTime time = Files.getLastModifiedTime(configFile);
            long size = Files.size(configFile);
            if (config == null || !time.equals(configTime) || size != configSize) {
                ControllerConfig read = withAgents(xml.readConfig(configFile.toFile()));
                collector(read);
                boolean first = config == null;
                config = read;
                configTime = time;
                configSize = size;
                if (read.updater.getAgents().isEmpty()) {
                    log("Warning: no <agent> in <updater>; the updater reads that as a null agents list");
                }
                log((first ? "Read " : "Read again ") + configFile + ": user " + read.user + ", updater id "
                        + read.updater.getId() + ", " + read.updater.getAgents().size() + " agent(s), "
                        + read.peers.size() + " peer(s), server " + read.serverState
                        + (read.syncError != null ? ", sync answers error " + read.syncError.code : ""));
            }
        } catch (Exception e) {
            Throwable why = e instanceof JAXBException j && j.getLinkedException() != null ? j.getLinkedException() : e;
            if (config == null) {
                throw new IllegalStateException("Config " + configFile + " unreadable: " + why, e);
            }
            log("Config " + configFile + " unreadable, keeping the previous one: " + why);
        }
        return config;
    }

    private static ControllerConfig withAgents(ControllerConfig c) {
        if (c.updater == null) {
            c.updater = new Updater();
        }
        if (c.updater.getAgents() == null) {
            c.updater.setAgents(new ArrayList<>());
        }
        return c;
    }

    void subscribed(Channel ch, String uid) {
        // Atmosphere protocol: the first frame is "<tracking id>|<time>|<heartbeat char>|".
        ch.writeAndFlush(new TextWebSocketFrame(UUID.randomUUID() + "|" + System.currentTimeMillis() + "|X|"));
        subscribers.add(ch);
        log("WebSocket subscribed: " + uid + " from " + ch.remoteAddress() + " (" + subscribers.size() + " open)");
        ch.closeFuture().addListener(f -> log("WebSocket closed: " + uid + " (" + subscribers.size() + " open)"));
    }

    /** Writes one upload as the next numbered file of the output folder and says so. */
    Upload save(String kind, String ext, String uid, byte[] body, boolean printBody) throws IOException {
        Upload u;
        synchronized (this) {
            int number = numberBase + uploads.size() + 1;
            Path file = outDir.resolve(String.format("%04d-%s.%s", number, kind, ext));
            Files.write(file, body);
            u = new Upload(number, kind, file, uid, body.length);
            uploads.add(u);
            notifyAll();
        }
        log("Saved " + u.file() + " (" + body.length + " bytes) from " + uid
                + (printBody ? ": " + Xml.compact(new String(body, StandardCharsets.UTF_8)) : ""));
        return u;
    }

    void log(String msg) {
        System.out.println("[controller " + boundPort + "] " + msg);
    }
}
