/*
 * Receives syslog messages on UDP and TCP/TLS ports and matches each one against the
 * identity-provider rules for its port. From the matches it keeps a shared map of account/address
 * connections, which is published to AccountsContext. Inputs are kept per port: the configure
 * methods build them, the update methods reconcile them with a new provider list, start and stop
 * drive every server, and checkActivity restarts servers that have gone down. Each message flows
 * through Input.accept, is parsed, routed to a provider, and its logon or logoff pattern adds or
 * removes connections. The port maps are guarded by this monitor, while accept and the connection
 * helpers take no lock, so the connection map is concurrent.
 */
package com.lanvovel.updater.agent.syslog;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.CertificateUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.account.AccountsContext;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.SyslogIdp;
import com.lanvovel.updater.agent.account.entity.TcpSyslogIdp;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;

import io.netty.handler.ssl.SslContextBuilder;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslogInput {
    private final static Log log = LogFactory.getLog(SyslogInput.class);

    /**
     * Fixed-size pool (core equals max) with an unbounded queue, so tasks are queued rather than
     * rejected; its queue length is reported as sl_queue. Only UDP servers receive it.
     */
    private final ThreadPoolExecutor executor;
    private final DnsLookup dnsLookup;
    private final ILogService logService;
    private final SyslogParser syslogParser = new SyslogParser();
    /**
     * Published to AccountsContext by the constructor and unpublished by stop; written from
     * message threads and pruned by removeExpiredConnections.
     */
    private final Map<WConnection, WConnectionProperties<SyslogIdp>> connections = new ConcurrentHashMap<>();
    /**
     * Keyed by port and accessed only from synchronized methods of this class.
     */
    private final Map<Integer, UdpInput> udpInputs = new HashMap<>();
    private final Map<Integer, TcpInput> tcpInputs = new HashMap<>();
    private final Statistics globalStat = new Statistics();
    /**
     * Read by TcpInput.configure, so a new value reaches a TCP server only when that input is next
     * configured.
     */
    private final AtomicLong tcpReadTimeout = new AtomicLong();
    /**
     * Last applied TLS settings, compared by configureSsl to skip rebuilding when nothing changed.
     */
    private String tlsSvrCertChainFile;
    private String tlsSvrKeyFile;
    private char[] tlsSvrKeyPassword;
    /**
     * Null when TLS is not configured; TcpInput detects a change by comparing this reference, not
     * its contents.
     */
    private SslContextBuilder sslContextBuilder;
    /**
     * Volatile because extractConnection reads it on message threads without the monitor.
     */
    private volatile AddressFormatter addressFmt;
    /**
     * Set by start and cleared by stop so that checkActivity does not revive inputs after
     * shutdown.
     */
    private boolean active;

    public SyslogInput(int concurrency, DnsLookup dnsLookup, ILogService logService) {
        this.executor = new ThreadPoolExecutor(
                concurrency, concurrency,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
        this.dnsLookup = dnsLookup;
        this.logService = logService;
        AccountsContext.setSyslogConnections(connections);
    }

    public synchronized void setAddressFormatter(AddressFormatter addressFmt) {
        this.addressFmt = addressFmt;
    }

    public void setTcpReadTimeout(long timeout) {
        this.tcpReadTimeout.set(timeout >= 0 ? timeout : 0);
    }

    /**
     * An unchanged call returns early and keeps the same builder instance, so TCP inputs see no
     * change and leave their TLS setup alone. A null chain or key disables TLS. On failure the
     * error is rethrown as NfiException and the stored settings are not updated, so a retry with
     * the same arguments is attempted again. Running inputs only pick up a new builder on their
     * next configure.
     */
    public synchronized void configureSsl(String svrCertChain, String svrKey, char[] svrKeyPwd) {
        if (Strings.CS.equals(svrCertChain, tlsSvrCertChainFile) &&
            Strings.CS.equals(svrKey, tlsSvrKeyFile) &&
            Arrays.equals(svrKeyPwd, tlsSvrKeyPassword)) {
            return;
        }
        if (svrCertChain == null || svrKey == null) {
            log.info("No SSL configuration");
            sslContextBuilder = null;
        } else {
            try {
                PrivateKey pk = CertificateUtils.readPemPrivateKey(svrKey, svrKeyPwd);
                Collection<X509Certificate> certs = CertificateUtils.readPemCertificates(svrCertChain);
                if (certs.isEmpty()) {
                    throw new IllegalStateException("Empty server certificates chain");
                }
                sslContextBuilder = SslContextBuilder.forServer(pk, certs);
                if (log.isInfoEnabled()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("SSL context builder has been configured, server certificate chain size: ")
                        .append(certs.size());
                    for (var c : certs) {
                        buf.append('\n');
                        CertificateUtils.formatCert(buf, c);
                    }
                    log.info(buf);
                }
                // The reported fingerprint is that of the first certificate returned from the
                // chain file.
                logService.info(String.format("%s. TLS Syslog input is configured: sha1=%s", "User identity monitor",
                                CertificateUtils.sha1(certs.iterator().next())));
            } catch (Exception e) {
                throw new NfiException("TLS syslog server configuration failed: " + e.getMessage());
            }
        }
        this.tlsSvrCertChainFile = svrCertChain;
        this.tlsSvrKeyFile = svrKey;
        this.tlsSvrKeyPassword = svrKeyPwd;
    }

    /**
     * ThreadPoolExecutor rejects a core size above the maximum, so the order depends on direction:
     * shrinking from 4 to 2 lowers core first and then max, while growing from 2 to 4 raises max
     * first and then core. An equal value changes nothing.
     */
    public void setConcurrency(int concurrency) {
        if (executor.getMaximumPoolSize() > concurrency) {
            executor.setCorePoolSize(concurrency);
            executor.setMaximumPoolSize(concurrency);
        } else if (executor.getMaximumPoolSize() < concurrency) {
            executor.setMaximumPoolSize(concurrency);
            executor.setCorePoolSize(concurrency);
        }
    }

    /**
     * Puts one new, unstarted input per distinct port; start() starts them. A null list leaves the
     * map untouched.
     */
    public synchronized void configureUdpInputs(List<SyslogIdp> udpSyslogIdps) {
        if (udpSyslogIdps != null) {
            toInputBuilders(udpSyslogIdps).forEach((p, bld) -> udpInputs.put(p, new UdpInput(bld)));
        }
    }

    public synchronized void updateUdpInputs(List<SyslogIdp> syslogIdps) {
        updateInputs(udpInputs, syslogIdps, (bld, input) -> input == null ?
                new UdpInput(bld) : (UdpInput) input.configure(bld));
    }

    public synchronized void configureTcpInputs(List<TcpSyslogIdp> tcpSyslogIdps) {
        if (tcpSyslogIdps != null) {
            toInputBuilders(tcpSyslogIdps).forEach((p, bld) -> tcpInputs.put(p, new TcpInput(bld)));
        }
    }

    public synchronized void updateTcpInputs(List<TcpSyslogIdp> syslogIdps) {
        updateInputs(tcpInputs, syslogIdps, (bld, input) -> input == null ?
                new TcpInput(bld) : (TcpInput) input.configure(bld));
    }

    /**
     * Existing ports are reconfigured in place and new ports get new inputs. Ports absent from the
     * new list are stopped and removed, and every remaining inactive input is started, including
     * ones whose earlier start failed. Example: current {514, 1514}, new ports {514, 601}: 514 is
     * reconfigured, 601 created and started, 1514 stopped and dropped. A null list stops and
     * removes everything. This runs regardless of the active flag.
     */
    private static <I extends SyslogIdp, S extends Input<I>> void updateInputs(
            Map<Integer, S> inputs, List<I> syslogIdps,
            BiFunction<InputBuilder<I>, S, S> remappingFunction) {
        Map<Integer, InputBuilder<I>> inputBuilders = toInputBuilders(syslogIdps);
        inputBuilders.forEach((p, bld) -> inputs.compute(p, (p2, input) -> remappingFunction.apply(bld, input)));
        inputs.values().removeIf(v -> {
            if (!inputBuilders.containsKey(v.getPort())) {
                v.stop();
                return true;
            }
            return false;
        });
        inputs.forEach((k, v) -> {
            if (v.isNotActive()) {
                v.start();
            }
        });
    }

    public synchronized void start() {
        this.active = true;
        udpInputs.forEach((k, v) -> v.start());
        log.info("Started " + udpInputs.size() + " udp inputs");
        tcpInputs.forEach((k, v) -> v.start());
        log.info("Started " + tcpInputs.size() + " tcp inputs");
    }

    /**
     * Inputs are stopped but kept in their maps. The executor gets up to 30 seconds to drain, and
     * the connection map is unpublished in the finally block even if the wait is interrupted or
     * fails. The remaining connections are reported in the stats as expired before being cleared.
     */
    public synchronized void stop() {
        this.active = false;
        udpInputs.forEach((k, v) -> v.stop());
        tcpInputs.forEach((k, v) -> v.stop());
        try {
            executor.shutdown();
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                log.warn("Executor termination timeout");
            }
        } catch (InterruptedException e) {
            log.warn("Executor termination interrupted");
        } catch (Throwable e) {
            log.warn("Executor shutdown failed: " + e);
        } finally {
            AccountsContext.setSyslogConnections(null);
        }
        logStatistics(connections.size());
        connections.clear();
        log.debug("Terminated " + udpInputs.size() + " udp inputs and " + tcpInputs.size() + " tcp inputs");
    }

    /**
     * Only while started: restarts any input whose server reports itself inactive.
     */
    public synchronized void checkActivity() {
        if (active) {
            startInactive(udpInputs);
            startInactive(tcpInputs);
        }
    }

    private static void startInactive(Map<Integer, ? extends Input<?>> inputs) {
        inputs.forEach((k, v) -> {
            if (v.isNotActive()) {
                log.info(k + ": " + v.getType() + " input is down, restarting...");
                v.start();
            }
        });
    }

    /**
     * Not synchronized; relies on the concurrent map. An entry expires when its age strictly
     * exceeds its provider's timeout: last seen at 1000, timeout 600000, now 601001 gives 600001,
     * so it is removed. The counter is atomic only because a lambda needs an effectively final
     * holder.
     */
    public void removeExpiredConnections() {
        long now = System.currentTimeMillis();
        AtomicInteger expired = new AtomicInteger();
        connections.values().removeIf(v -> {
            if (now - v.getTimeMillis() > v.getIdp().getTimeoutMillis()) {
                expired.getAndIncrement();
                return true;
            }
            return false;
        });
        dnsLookup.removeExpiredCachedAddresses();
        logStatistics(expired.get());
    }

    /**
     * Per-input lines are logged only when there is more than one input or debug is on; the global
     * line is always logged at info.
     */
    private synchronized void logStatistics(long expired) {
        if (log.isInfoEnabled()) {
            if (udpInputs.size() + tcpInputs.size() > 1 || log.isDebugEnabled()) {
                udpInputs.forEach((k, v) -> log.info(k + " udp stat: " + v.stat));
                tcpInputs.forEach((k, v) -> log.info(k + " tcp stat: " + v.stat));
            }
            log.info("Global stat: " + globalStat + " active_cons=" + connections.size() +
                     " expired_cons=" + expired + " sl_queue=" + executor.getQueue().size() +
                     " dns_cache=" + dnsLookup.size());
        }
    }

    /**
     * Counts every connection in the global stat, whereas process counts a message once. The get
     * avoids allocating for known connections, and putIfAbsent settles a race with another thread
     * inserting the same key. For an existing entry the time only moves forward, and the provider
     * is replaced by the latest matching one whatever its timestamp.
     */
    private void putConnection(WConnection con, SyslogIdp idp, long timestamp) {
        globalStat.logon();
        WConnectionProperties<SyslogIdp> prev = connections.get(con);
        if (prev == null) {
            prev = connections.putIfAbsent(con, new WConnectionProperties<>(idp, timestamp));
            if (prev == null) {
                if (log.isDebugEnabled()) {
                    log.debug("logon idp=" + idp.getName() + ":" + idp.getPort() +
                             " account=" + con.getAccountName() + " addr=" + con.getAddress() + " epoch=" + timestamp);
                }
                return;
            }
        }
        long prevTime;
        // Exits once the stored time is not older than the new one or the CAS succeeds, and
        // retries if another thread changed it in between. Stored 5000 with incoming 7000 becomes
        // 7000; incoming 3000 leaves 5000.
        while ((prevTime = prev.getTimeMillis()) < timestamp && !prev.compareAndSetTimeMillis(prevTime, timestamp)) {
        }
        prev.setIdp(idp);

    }

    /**
     * The logoff is counted even when no such connection was held; that case is only traced.
     */
    private void removeConnection(WConnection con) {
        globalStat.logoff();
        WConnectionProperties<SyslogIdp> prop = connections.remove(con);
        if (prop != null) {
            if (log.isDebugEnabled()) {
                log.debug("logoff idp=" + prop.getIdp().getName() + ":" + prop.getIdp().getPort() +
                        " account=" + con.getAccountName() + " addr=" + con.getAddress());
            }
        } else if (log.isTraceEnabled()) {
            log.trace("logoff idp=* account=" + con.getAccountName() + " addr=" + con.getAddress());
        }
    }

    /**
     * Groups providers by port in list order; ports A:514, B:514, C:601 give {514: [A, B], 601:
     * [C]}.
     */
    private static <I extends SyslogIdp> Map<Integer, InputBuilder<I>> toInputBuilders(List<I> idps) {
        if (idps == null) {
            return Collections.emptyMap();
        } else {
            Map<Integer, InputBuilder<I>> configs = new HashMap<>();
            for (I idp : idps) {
                configs.compute(idp.getPort(), (p, v) -> (v == null ? new InputBuilder<I>(p) : v).addIdp(idp));
            }
            return configs;
        }
    }

    /**
     * Collects the providers of one port. A later provider with the same host name replaces an
     * earlier one in the index, but both stay in the list; providers without a host name are
     * reachable only through the list.
     */
    private static class InputBuilder<I extends SyslogIdp> {
        private final int port;
        private final Map<String, I> idpByHostName = new HashMap<>();
        private final List<I> idpList = new ArrayList<>();

        public InputBuilder(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }

        public InputBuilder<I> addIdp(I idp) {
            if (idp.getPort() != port) {
                throw new IllegalArgumentException("Different IDP port");
            }
            if (idp.getHostName() != null) {
                idpByHostName.put(idp.getHostName(), idp);
            }
            idpList.add(idp);
            return this;
        }
    }

    /**
     * The server gets the shared executor and this input as its message consumer.
     */
    private class UdpInput extends Input<SyslogIdp> {
        UdpInput(InputBuilder<SyslogIdp> builder) {
            super(builder);
        }

        @Override
        protected ISyslogServer buildServer() {
            return new UdpSyslogServer(executor, this, port);
        }

        @Override
        protected String getType() {
            return "UDP";
        }
    }

    /**
     * Its fields hold the TLS settings last applied to the server, so configure can tell when they
     * change.
     */
    private class TcpInput extends Input<TcpSyslogIdp> {
        boolean ssl;
        SslContextBuilder sslContextBuilder;
        Set<String> clientCerts;

        public TcpInput(InputBuilder<TcpSyslogIdp> builder) {
            super(builder);
        }

        @Override
        protected ISyslogServer buildServer() {
            return new TcpSyslogServer(this, port);
        }

        @Override
        protected String getType() {
            return ssl && sslContextBuilder != null ? "TLS" : "TCP";
        }

        /**
         * Also runs from the Input constructor, after server is assigned and before this class's
         * fields are set, so the first call always sees them as false/null. The read timeout is
         * reapplied every time. The server's TLS is reconfigured only when the TLS flag, builder
         * reference or client certificate set differs from what was last applied.
         */
        @Override
        public Input<TcpSyslogIdp> configure(InputBuilder<TcpSyslogIdp> builder) {
            TcpSyslogServer server = (TcpSyslogServer) this.server;
            server.setReadTimeoutSec(tcpReadTimeout.get());
            super.configure(builder);
            Set<String> clientCerts = new HashSet<>();
            boolean ssl = false;
            for (TcpSyslogIdp e : idpList) {
                // One provider asking for TLS turns it on for the whole port: isSsl values false
                // and true give true.
                ssl |= e.isSsl();
                clientCerts.add(e.getClientCertificate());
            }
            if (ssl != this.ssl || sslContextBuilder != SyslogInput.this.sslContextBuilder ||
                    !clientCerts.equals(this.clientCerts)) {
                this.ssl = ssl;
                this.sslContextBuilder = SyslogInput.this.sslContextBuilder;
                this.clientCerts = clientCerts;
                server.configureTls(ssl ? sslContextBuilder : null, clientCerts);
            }
            return this;
        }
    }

    /**
     * One listening port with its server, provider rules and counters. The constructor calls the
     * overridable buildServer and configure, so subclasses must not rely on their own fields
     * there. The provider index and list are volatile because configure swaps them while server
     * threads read them in accept.
     */
    private abstract class Input<I extends SyslogIdp> implements ISyslogMessageConsumer {
        final int port;
        final ISyslogServer server;
        volatile Map<String, I> idpByHostName;
        volatile List<I> idpList;
        final Statistics stat = new Statistics();

        protected Input(InputBuilder<I> builder) {
            this.port = builder.port;
            this.server = buildServer();
            configure(builder);
        }

        protected abstract ISyslogServer buildServer();
        protected abstract String getType();

        public Input<I> configure(InputBuilder<I> builder) {
            if (port != builder.port) {
                throw new IllegalArgumentException("Different input port");
            }
            this.idpByHostName = builder.idpByHostName;
            this.idpList = builder.idpList;
            return this;
        }

        public int getPort() {
            return port;
        }

        /**
         * A failed start is logged and reported with code 500 instead of being thrown. The server
         * stays inactive, so checkActivity or the next update tries again. The message prefers the
         * exception's cause when there is one.
         */
        public synchronized void start() {
            try {
                server.start();
                if (log.isDebugEnabled()) {
                    log.debug(getType() + " start input: " + port);
                }
                logService.info(String.format("%s. %s Syslog Input is started: port=%d",
                        "User identity monitor", getType(), port));
            } catch (Exception e) {
                log.warn(port + ": " + getType() + " input start failed", e);
                logService.warn(500, String.format("%s. %s Syslog Input start failed, port=%d : %s",
                        "User identity monitor", getType(), port, e.getCause() != null ? e.getCause() : e));
            }
        }

        public synchronized void stop() {
            server.stop();
            if (log.isDebugEnabled()) {
                log.debug(getType() + " input stop: " + port);
            }
        }

        public boolean isNotActive() {
            return !server.isActive();
        }

        /**
         * Both counters are bumped before parsing, and parse returns a result instead of throwing.
         * A provider found by exact host name is the only one tried, even if neither of its
         * patterns matches. Without one, providers are tried in list order until one matches.
         */
        @Override
        public void accept(long timestamp, String msg) {
            stat.syslog();
            globalStat.syslog();
            SyslogMessage sm = syslogParser.parse(timestamp, msg);
            if (sm.getHostname() != null) {
                I idp = idpByHostName.get(sm.getHostname());
                if (idp != null) {
                    process(sm, idp);
                    return;
                }
            }
            for (I idp : idpList) {
                if (process(sm, idp)) {
                    return;
                }
            }
        }

        /**
         * The logon pattern is tried before the logoff one. A logon match that yields nothing,
         * such as an excluded account, still falls through to the logoff pattern.
         */
        private boolean process(SyslogMessage sm, I idp) {
            if (idp.getLogon() != null) {
                List<WConnection> cons = extractConnection(idp.getLogon(), sm.getMessage());
                if (cons != null) {
                    for (WConnection c : cons) {
                        putConnection(c, idp, sm.getTimestamp());
                    }
                    stat.logon();
                    return true;
                }
            }
            if (idp.getLogoff() != null) {
                List<WConnection> cons = extractConnection(idp.getLogoff(), sm.getMessage());
                if (cons != null) {
                    for (WConnection c : cons) {
                        removeConnection(c);
                    }
                    stat.logoff();
                    return true;
                }
            }
            return false;
        }

        /**
         * The pattern must match the whole message and define the named groups account and
         * address. An IllegalArgumentException from the formatter means the value is treated as a
         * host name and resolved through DNS. Any other exception, including the one thrown when
         * no formatter has been set, drops the message, as does a null formatted address.
         */
        private List<WConnection> extractConnection(Pattern p, String msg) {
            Matcher m = p.matcher(msg);
            if (m.matches()) {
                String account = m.group("account");
                if (StringUtils.isEmpty(account) || AccountsContext.isExcludeAccount(account)) {
                    return null;
                }
                String address = m.group("address");
                if (StringUtils.isEmpty(address)) {
                    return null;
                }
                try {
                    address = addressFmt.format(address);
                } catch (IllegalArgumentException e) {
                    return extractAddresses(account, address);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(port + ": invalid address format: " + address + ". " + e);
                    }
                    return null;
                }
                if (address == null) {
                    return null;
                }
                return List.of(new WConnection(account, address));
            }
            return null;
        }

        /**
         * A null lookup result drops the message, and one address gives a single connection.
         * Several addresses give one connection each for the same account. An empty array gives an
         * empty list, which process still counts as a match.
         */
        private List<WConnection> extractAddresses(String account, String hostName) {
            String[] addrs = dnsLookup.getAllAddresses(hostName);
            if (addrs != null) {
                if (addrs.length == 1) {
                    return List.of(new WConnection(account, addrs[0]));
                }
                List<WConnection> cons = new ArrayList<>(addrs.length);
                for (String a : addrs) {
                    cons.add(new WConnection(account, a));
                }
                return cons;
            }
            return null;
        }
    }
}
