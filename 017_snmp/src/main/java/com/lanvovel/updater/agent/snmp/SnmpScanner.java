/*
 * Discovers SNMP agents in configured address ranges and builds a linked list of devices from
 * them. Discovery runs in one of two modes. scan probes every address of every range with each
 * applicable credential set. topologyTraversal starts from seed ranges and follows the neighbor
 * addresses that each answering device reports. Every probe runs as an SnmpTask on a fixed thread
 * pool and adds its SnmpDevice to a shared synchronized list. When the probes finish or stall,
 * afterScan stops collection, then dedupes, merges and links the devices, resolves each
 * connection's far end and applies the exporter mapping, tiers and MAC memory. close stops
 * scheduling and releases the SNMP sessions.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.nf2sl.service.util.SnmpUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.snmp.classification.OidRuleType;
import com.lanvovel.updater.agent.snmp.tier.DeviceTierClassifier;
import com.lanvovel.updater.agent.snmp.tier.TierState;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.WorkerPool;

/**
 * An instance owns a thread pool and SNMP sessions that listen for responses, so close has to be
 * called when the caller is done. close also makes a running scan or traversal stop early by
 * clearing the active flag. scan relies on the countdown latch, which the constructor creates only
 * when traversal is disabled. topologyTraversal uses the activeTasks counter instead.
 */
public class SnmpScanner implements AutoCloseable {

    private static final Log log = LogFactory.getLog(SnmpScanner.class);

    /**
     * The limit is 2^18 = 262144 probes, counted per address per credential set. For example, a
     * /14 probed with one credential set gives 262144 probes and is accepted, while two credential
     * sets give 524288 and are rejected.
     */
    public static final long MAX_SCAN_IP_CNT = 1L << 18;
    /**
     * scan waits on the latch in 30-second slices. MAX_SCAN_STALLS consecutive slices with no
     * change, 6 × 30 = 180 s, end the wait.
     */
    private static final int SCAN_PROGRESS_WAIT_SEC = 30;
    private static final int MAX_SCAN_STALLS = 6;

    static {
        // This runs once when the class loads. It routes snmp4j's own log output through its Log4j
        // adapter for all instances.
        org.snmp4j.log.LogFactory.setLogFactory(new Log4jLogFactory());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setting has a default: concurrency 100, retries 2, timeout 2000, maxCidrRoutes 10000,
     * BGP, device tiers and STP polling on, and OSPF, VRRP and traversal off. The range and
     * credential lists default to empty lists, so a builder with no ranges makes the constructor
     * throw IllegalArgumentException.
     */
    public static final class Builder {

        private List<DiscoveryRange> ranges = List.of();
        private List<SnmpCredentials> credentials = List.of();
        private GroupMapping groupMapping;
        private Map<InetAddress, InetAddress> managementExporterIpMapping;
        private Map<InetAddress, DeviceTier> tierOverrides;
        private TierState tierState;
        private PhysicalMacMemory macMemory;
        /**
         * Traversal decides which ranges the constructor counts, namely seed ranges only. It also
         * decides whether a latch is created, so it has to match the run method the caller will
         * invoke.
         */
        private boolean enableTraversal;
        private int concurrency = 100;
        private int retries = 2;
        private int timeout = 2000;
        /**
         * A device whose route count exceeds this value gets its routes probed instead of walked
         * in full. If the value is zero or less, any device with routes skips route polling
         * entirely, because the probe branch also requires a positive limit.
         */
        private int maxCidrRoutes = 10000;
        private boolean enableBgp = true;
        private boolean enableOspf = false;
        private boolean enableDeviceTiers = true;
        private boolean enableVrrp = false;
        private boolean enableStpPolling = true;

        private ILogService logService;

        private Builder() {
        }

        public Builder ranges(List<DiscoveryRange> ranges) {
            this.ranges = ranges;
            return this;
        }

        public Builder credentials(List<SnmpCredentials> credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder groupMapping(GroupMapping groupMapping) {
            this.groupMapping = groupMapping;
            return this;
        }

        /**
         * A management address mapped to the address the device exports its flow records from.
         *
         * @param mapping the mapping from a management IP address to an exporter IP address
         *
         * @return {@code this}
         */
        public Builder managementExporterIpMapping(Map<InetAddress, InetAddress> mapping) {
            this.managementExporterIpMapping = mapping;
            return this;
        }

        /**
         * The memory of physical interfaces by MAC, updated with the devices found by the scan.
         */
        public Builder macMemory(PhysicalMacMemory macMemory) {
            this.macMemory = macMemory;
            return this;
        }

        /**
         * The state passed to the device tier classification.
         */
        public Builder tierState(TierState tierState) {
            this.tierState = tierState;
            return this;
        }

        /**
         * An operator-set tier per management address, passed to the device tier classification.
         */
        public Builder tierOverrides(Map<InetAddress, DeviceTier> tierOverrides) {
            this.tierOverrides = tierOverrides;
            return this;
        }

        public Builder enableTraversal(boolean enableTraversal) {
            this.enableTraversal = enableTraversal;
            return this;
        }

        public Builder concurrency(int concurrency) {
            this.concurrency = concurrency;
            return this;
        }

        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder maxCidrRoutes(int maxCidrRoutes) {
            this.maxCidrRoutes = maxCidrRoutes;
            return this;
        }

        public Builder enableBgp(boolean enableBgp) {
            this.enableBgp = enableBgp;
            return this;
        }

        public Builder enableOspf(boolean enableOspf) {
            this.enableOspf = enableOspf;
            return this;
        }

        public Builder enableDeviceTiers(boolean enableDeviceTiers) {
            this.enableDeviceTiers = enableDeviceTiers;
            return this;
        }

        public Builder enableVrrp(boolean enableVrrp) {
            this.enableVrrp = enableVrrp;
            return this;
        }

        public Builder enableStpPolling(boolean enableStpPolling) {
            this.enableStpPolling = enableStpPolling;
            return this;
        }

        public Builder logService(ILogService logService) { //NOSONAR
            this.logService = logService;
            return this;
        }

        /**
         * build opens the SNMP sessions, which is why it may throw SocketException. It also
         * rejects empty or oversized ranges with IPLimitException or IllegalArgumentException.
         */
        public SnmpScanner build() throws SocketException {
            return new SnmpScanner(this);
        }
    }

    /**
     * The LLDP and CDP polling in SnmpClient passes one of these to the addNeighborDevice callback
     * for each neighbor it reports. capabilities is handed unchanged to the placeholder device's
     * builder.
     */
    public record NeighborDevice(String sysName,
                                 String sysDescr,
                                 OID sysObjectId,
                                 int capabilities,
                                 String lldpChassisId,
                                 String cdpDeviceId,
                                 /*
                                  * The management address the device advertises over CDP. When present it
                                  * supersedes the address the hello arrived from.
                                  */
                                 InetAddress cdpMgmtAddress) {

    }

    private final ILogService logService;
    private final ThreadPoolExecutor executor;
    /**
     * The latch counts the probes still to run in scan mode and is null in traversal mode. Each
     * SnmpTask counts it down from its finally block whenever the latch exists.
     */
    private final CountDownLatch countDown;
    /**
     * These are addresses already scheduled during traversal. Seeds are added before scheduling,
     * so a neighbor that reports a seed address never queues it a second time.
     */
    private final Set<InetAddress> discoveryVisited = Collections.synchronizedSet(new HashSet<>());
    /**
     * These are address and credential-name pairs that have already been probed, so traversal
     * never sends the same credential to the same address twice.
     */
    private final Set<DeviceCredPair> devCredVisited = Collections.synchronizedSet(new HashSet<>());
    /**
     * This counts discovery tasks that are scheduled but not finished. The object also serves as
     * the monitor for the wait and notify between topologyTraversal and SnmpDiscovery.
     */
    private final AtomicInteger activeTasks = new AtomicInteger();

    private final int retries;
    private final int timeout;
    private final int maxCidrRoutes;
    private final boolean enableBgp;
    private final boolean enableOspf;
    private final boolean enableDeviceTiers;
    private final boolean enableVrrp;
    private final boolean enableStpPolling;
    private final SnmpCredentialsProvider credProvider;
    private final List<Snmp> snmpList;
    /**
     * This maps a credential name to the Snmp instance its user was added to. When two credentials
     * share a name, the later one replaces the earlier one here, and tasks look up their instance
     * by name.
     */
    private final Map<String, Snmp> credToSnmp = new HashMap<>();
    private final WorkerPool snmpThreadPool;

    private final GroupMapping groupMapping;
    private final Map<InetAddress, InetAddress> managementExporterIpMapping;
    private final Map<InetAddress, DeviceTier> tierOverrides;
    private final TierState tierState;
    private final PhysicalMacMemory macMemory;
    /**
     * Both devices and collecting are read and written only under synchronized (devices). The one
     * exception is getAllSnmpDevices, which hands out the live list.
     */
    private final List<SnmpDevice> devices = new ArrayList<>();
    private boolean collecting = true;
    private final NextHopStats nextHopStats = new NextHopStats();
    /**
     * close clears this flag. Tasks check it when they start and return immediately, and both wait
     * loops end when it is cleared.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    /**
     * credProvider is created before getTotalIPs because getTotalIPs resolves named credentials
     * through it. The total is checked before any session is opened, so an invalid range set fails
     * cheaply.
     */
    private SnmpScanner(Builder bld) throws SocketException {
        this.logService = bld.logService;
        this.retries = bld.retries;
        this.timeout = bld.timeout;
        this.maxCidrRoutes = bld.maxCidrRoutes;
        this.enableBgp = bld.enableBgp;
        this.enableOspf = bld.enableOspf;
        this.enableDeviceTiers = bld.enableDeviceTiers;
        this.enableVrrp = bld.enableVrrp;
        this.enableStpPolling = bld.enableStpPolling;
        this.credProvider = new SnmpCredentialsProvider(bld.credentials, bld.ranges);

        long total = getTotalIPs(bld.ranges, bld.enableTraversal);
        log.info("Total IPs to scan: " + Long.toUnsignedString(total));
        // getTotalIPs returns Long.MAX_VALUE for an undefined or overflowing range. That value
        // exceeds the limit and therefore ends here as IPLimitException.
        if (total < 0 || total > MAX_SCAN_IP_CNT) {
            throw new IPLimitException();
        }
        if (total == 0) {
            if (bld.enableTraversal) {
                throw new IllegalArgumentException("Please specify at least one seed subnet or IP range "
                        + "using LLDP/CDP for the initial scan.");
            } else {
                throw new IllegalArgumentException("Please specify at leas one subnet or IP range for the scan.");
            }
        }
        this.groupMapping = bld.groupMapping;
        this.managementExporterIpMapping = bld.managementExporterIpMapping != null
                ? bld.managementExporterIpMapping : Map.of();
        this.tierOverrides = bld.tierOverrides != null ? bld.tierOverrides : Map.of();
        this.tierState = bld.tierState;
        this.macMemory = bld.macMemory;
        // The int cast cannot truncate, because total has just been bounded by 2^18.
        this.countDown = bld.enableTraversal ? null : new CountDownLatch((int) total);
        // There are never more threads than probes. For example, a range of 10 addresses with the
        // default concurrency of 100 gives 10 threads, and the same count sizes SnmpBuilder.
        int threadsCount = Math.min(bld.concurrency, (int) total);
        SnmpBuilder snmpBuilder = new SnmpBuilder(threadsCount, this.logService);
        try {
            // v1 and v2c credentials are added in list order as they are met. v3 credentials are
            // grouped by user name and added afterwards.
            Map<String, Queue<SnmpCredentials>> map = new HashMap<>();
            for (SnmpCredentials cred : bld.credentials) {
                if (cred.getVersion() == SnmpConstants.version3) {
                    map.compute(cred.getUserName(),  (n, list) -> {
                        if (list == null) {
                            list = new LinkedList<>();
                        }
                        list.add(cred);
                        return list;
                    });
                } else {
                    addUser(logService, snmpBuilder, cred);
                }
            }
            // Each pass takes one credential from every user name that still has some, and drops a
            // name once its queue is empty. For example, users a (credentials a1 and a2) and b
            // (credential b1) are added as one of a1/b1, then the other, then a2. The order
            // between names follows HashMap iteration and is not fixed.
            while (!map.isEmpty()) {
                Iterator<Map.Entry<String, Queue<SnmpCredentials>>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Queue<SnmpCredentials>> entry = iterator.next();
                    SnmpCredentials cred = entry.getValue().poll();
                    if (cred != null) {
                        addUser(logService, snmpBuilder, cred);
                    }
                    if (entry.getValue().isEmpty()) {
                        iterator.remove();
                    }
                }
            }
            this.snmpList = snmpBuilder.getSnmpList();
        } catch (Throwable t) {
            snmpBuilder.onFailed();
            throw t;
        }
        // The pool is created only after every user has been added, so a constructor that fails
        // starts no worker threads.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadsCount);
        snmpThreadPool = snmpBuilder.getThreadPool();
        log.info("Snmp initialized: instances=" + snmpList.size()
                + " creds=" + credToSnmp.size() + " threads=" + threadsCount);
    }

    private void addUser(ILogService logService, SnmpBuilder snmpBuilder, SnmpCredentials cred) throws SocketException {
        Snmp snmp = snmpBuilder.addUser(cred);
        // put returns the mapping it replaced, which reveals a duplicate credential name. The
        // duplicate is reported with code 409 through the log service when one is set, and as a
        // plain warning otherwise. The later credential then serves lookups by that name.
        if (credToSnmp.put(cred.getName(), snmp) != null) {
            if (logService != null) {
                logService.error(409, "snmp.credentials.duplicate", new Object[] {"SNMP auto-discovery",
                        cred.getName()});
            } else {
                log.warn("Duplicate SNMP credentials name: " + cred.getName());
            }
        }
    }

    /**
     * This returns the live internal list, not a copy. While probes run it is still growing. After
     * afterScan it holds the final merged and linked devices.
     */
    public List<SnmpDevice> getAllSnmpDevices() {
        return devices;
    }

    /**
     * Once afterScan has cleared collecting, devices from late-running tasks are dropped. This
     * keeps the snapshot afterScan works on from changing under it.
     */
    private void addDevice(SnmpDevice dev) {
        synchronized (devices) {
            if (collecting) {
                devices.add(dev);
            } else if (log.isDebugEnabled()) {
                log.debug("Device found after the scan was over, dropped: " + dev);
            }
        }
    }

    /**
     * Sets the exporter address on devices whose management address is mapped to an exporter IP. Unmapped devices
     * are left untouched.
     * @param devices detected devices list
     */
    private void applyExporterIpMapping(List<SnmpDevice> devices) {
        // An empty mapping, including the Map.of() the constructor substitutes for null, makes
        // this a no-op.
        if (managementExporterIpMapping.isEmpty()) {
            return;
        }
        for (SnmpDevice d : devices) {
            InetAddress expIp = managementExporterIpMapping.get(d.getAddress());
            if (expIp != null) {
                d.setExpIp(expIp);
            }
        }
    }

    /**
     * This builds a new list from the fully managed devices only. Duplicate agents are removed
     * only on request, while duplicate IPs are always removed, in that order.
     */
    public List<SnmpDevice> getSnmpDevices(boolean deduplication) {
        List<SnmpDevice> devices = this.devices.stream()
                .filter(SnmpDevice::isFullyManaged)
                .collect(Collectors.toList());
        if (deduplication) {
            devices = SnmpHelper.removeDuplicateSnmpAgents(devices);
        }
        devices = SnmpHelper.removeDuplicateIPs(devices);
        return devices;
    }

    private void listen() throws IOException {
        // Every session must be listening before the first request is sent, otherwise responses to
        // the probes would not be received.
        for (Snmp snmp : snmpList) {
            snmp.listen();
        }
    }

    /**
     * Scheduling subtracts each scheduled probe from the latch count as a consistency check. The
     * method then waits in 30-second slices until the latch reaches zero, the scan stalls, or
     * close is called. It throws AgentInterruptedException if the scanner was closed before every
     * probe finished. Otherwise it runs afterScan.
     */
    public void scan() throws IOException {

        long startTime = System.nanoTime();

        log.trace("Scan started");
        listen();
        long total = countDown.getCount();
        try {
            for (DiscoveryRange r : credProvider.getAllRanges()) {

                if (!active.get()) {
                    break;
                }

                // A range that names its credentials gets one probe per address. An unknown name
                // is skipped here exactly as getTotalIPs skipped it, so the two counts stay equal.
                if (StringUtils.isNotEmpty(r.getCredentials())) {
                    SnmpCredentials cred = credProvider.getCredentials(r.getCredentials());
                    if (cred == null) {
                        continue;
                    }
                    total -= scheduleScan(r, cred);
                } else {
                    // A range without named credentials is probed once per address for every
                    // credential set. For example, 256 addresses with 3 sets schedule 768 tasks.
                    for (SnmpCredentials cred : credProvider.getAllCredentials()) {
                        total -= scheduleScan(r, cred);
                    }
                }
            }
        } catch (RejectedExecutionException e) {
            // End of task scheduling. Happens when the scanner is closed.
            log.debug("Scan scheduling rejected, executor is shutting down");
        }
        if (total != 0) {
            log.warn("Inconsistent total IP addresses and actual tasks, diff=" + total);
        }

        // stalls counts consecutive slices in which the remaining count did not change. Any
        // progress resets it to zero.
        int stalls = 0;

        while (active.get()) {
            long toScan = countDown.getCount();
            try {
                if (countDown.await(SCAN_PROGRESS_WAIT_SEC, TimeUnit.SECONDS)) {
                    break;
                }
                log.info("IPs to scan: " + countDown.getCount());
                // toScan is read before the wait. An unchanged, non-zero count means no probe
                // finished during the whole slice.
                if (toScan == countDown.getCount() && toScan > 0) {
                    if (++stalls >= MAX_SCAN_STALLS) {
                        log.error("Scan gets stuck, break it");
                        // Clearing the queue discards probes that never started, so the latch
                        // stays above zero. Because active is still set, no exception follows and
                        // afterScan runs on whatever has been found.
                        executor.getQueue().clear();
                        break;
                    } else {
                        log.warn(String.format("No scan progress for %ds, %d addresses left",
                                stalls * SCAN_PROGRESS_WAIT_SEC, toScan));
                    }
                } else {
                    stalls = 0;
                }
            } catch (InterruptedException e) {
                log.info("CountDown interrupted, IPs not scanned: " + countDown.getCount());
                // An interrupt while the scanner is still active is ignored, and the loop waits
                // again.
                if (!active.get()) {
                    throw new AgentInterruptedException("SNMP scan interrupted");
                }
            }
        }

        logFinishScan(startTime);
        // After close, a latch that has not reached zero means the scan ended early, so no result
        // is built.
        if (!active.get() && countDown.getCount() != 0) {
            throw new AgentInterruptedException("SNMP scan interrupted");
        }
        afterScan();
    }

    private long scheduleScan(DiscoveryRange r, SnmpCredentials cred) throws UnknownHostException {
        long total = 0;
        // precompute SNMP security name for the speedup
        OctetString securityName = SnmpUtils.getSecurityName(cred);
        if (r.getRange4() != null) {
            for (int ip = r.getRange4().getLow(); Integer.compareUnsigned(ip, r.getRange4().getHigh()) <= 0; ++ip) {
                InetAddress addr = InetAddresses.fromInteger(ip);
                // After close, execute throws RejectedExecutionException. This method does not
                // catch it, so it reaches scan, which stops scheduling.
                executor.execute(new SnmpTask(addr, r, cred, securityName));
                total++;
            }
        } else if (r.getRange6() != null) {
            for (Int128 ip = r.getRange6().getLow(); ip.compareTo(r.getRange6().getHigh()) <= 0; ip = ip.increment()) {
                // Int128.toByteArray has to yield the 16 bytes InetAddress.getByAddress accepts.
                // Any other length throws UnknownHostException, which propagates out of scan.
                InetAddress addr = InetAddress.getByAddress(ip.toByteArray());
                executor.execute(new SnmpTask(addr, r, cred, securityName));
                total++;
            }
        }
        return total;
    }

    /**
     * Only seed ranges are scheduled, and a seed whose named credentials are unknown is skipped.
     * Each discovery task may schedule further tasks for the neighbors it finds. The method
     * returns when no task is running and the queue is empty, or after close.
     */
    public void topologyTraversal() throws IOException {
        long startTime = System.nanoTime();

        log.trace("Traverse started");
        listen();
        for (DiscoveryRange r : credProvider.getAllRanges()) {
            if (!r.isTraversalSeed()) {
                continue;
            }

            if (StringUtils.isNotEmpty(r.getCredentials())) {
                SnmpCredentials cred = credProvider.getCredentials(r.getCredentials());
                if (cred == null) {
                    continue;
                }
            }

            if (!active.get()) {
                break;
            }

            scheduleTopologyTraversal(r);
        }
        // The wait uses the activeTasks monitor that SnmpDiscovery notifies. The 10-second timeout
        // still wakes the loop to log progress and recheck the active flag if no notify arrives.
        synchronized (activeTasks) {
            while (active.get() && (activeTasks.get() > 0 || !executor.getQueue().isEmpty())) {
                try {
                    activeTasks.wait(10000);
                } catch (InterruptedException e) {
                    log.debug("Find devices wait interrupted");
                }
                log.info(String.format("Find devices: activeTasks=%d queue=%d",
                        activeTasks.get(), executor.getQueue().size()));
            }
        }
        // The counter is reset and the queue cleared because the loop may have ended on close with
        // work still pending. Tasks dropped from the queue never run their finally block.
        activeTasks.set(0);
        executor.getQueue().clear();

        logFinishScan(startTime);
        if (!active.get()) {
            throw new AgentInterruptedException("SNMP find interrupted");
        }
        afterScan();
    }

    private void logFinishScan(long startTime) {
        log.info("Scan finish. Found " + devices.size() + " SNMP devices in "
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
    }

    /**
     * Seed tasks carry their range, while neighbor tasks scheduled later carry null and look up
     * their ranges by address. A RejectedExecutionException after close ends the loop over this
     * range only, and topologyTraversal then sees active cleared.
     */
    private void scheduleTopologyTraversal(DiscoveryRange r) {
        try {
            if (r.getRange4() != null) {
                for (int ip = r.getRange4().getLow(); Integer.compareUnsigned(ip, r.getRange4().getHigh()) <= 0; ++ip) {
                    InetAddress addr = InetAddresses.fromInteger(ip);
                    discoveryVisited.add(addr);
                    scheduleDiscoveryTask(addr, r);
                }
            } else if (r.getRange6() != null) {
                for (Int128 ip = r.getRange6().getLow();
                            ip.compareTo(r.getRange6().getHigh()) <= 0;
                            ip = ip.increment()) {
                    try {
                        InetAddress addr = InetAddress.getByAddress(ip.toByteArray());
                        discoveryVisited.add(addr);
                        scheduleDiscoveryTask(addr, r);
                    } catch (UnknownHostException e) {
                        log.warn("Unexpected exception: " + e);
                    }
                }
            } else {
                log.info("Skip range: " + r);
            }
        } catch (RejectedExecutionException e) {
            // End of task scheduling. Happens when the scanner is closed.
            log.debug("Seed scheduling rejected, executor is shutting down");
        }
    }

    /**
     * The order matters. Collection is stopped and snapshotted first. The list is sorted by
     * address before invalid duplicate IPs are removed. LLDP duplicates are merged before
     * connections are found. Advertised addresses are marked before the far ends are resolved and
     * before tier classification. The result replaces the shared list only at the end. A failure
     * in bridge connections, destination interfaces or tier classification is logged and does not
     * abort the rest.
     */
    private void afterScan() {
        if (!nextHopStats.isEmpty()) {
            log.info("Next hop validation: " + nextHopStats);
        }
        List<SnmpDevice> scanned;
        synchronized (this.devices) {
            collecting = false;
            scanned = new ArrayList<>(this.devices);
        }
        scanned.sort(SnmpHelper::compareByAddress);
        List<SnmpDevice> devices = SnmpHelper.removeInvalidDuplicateIPs(scanned);
        devices = SnmpHelper.mergeLldpDuplicates(devices);
        SnmpHelper.sortInterfaceIpNetworks(devices);
        try {
            ConnectionsFinder.findConnections(devices);
        } catch (Exception e) {
            log.warn("Bridge connections resolve failed", e);
        }
        markAdvertisedManagementAddresses(devices);
        try {
            findDestInterfaces(devices);
        } catch (Exception e) {
            log.warn("Destination interfaces cannot be found: ", e);
        }
        applyExporterIpMapping(devices);
        if (enableDeviceTiers) {
            try {
                // Throwable is caught so that even an Error in classification still leaves the
                // devices published. In that case it is reported as warning 500 through the log
                // service.
                DeviceTierClassifier.classify(devices, tierOverrides, tierState, "SNMP auto-discovery", logService);
            } catch (Throwable e) {
                log.warn("Device tier classification failed outright", e);
                if (logService != null) {
                    logService.warn(500, "snmp.tier.classification.aborted",
                            new Object[] {"SNMP auto-discovery", String.valueOf(e)});
                }
            }
        }
        if (macMemory != null) {
            macMemory.remember(devices);
        }
        printDevices(devices);
        // final list of devices/neighbors
        synchronized (this.devices) {
            this.devices.clear();
            this.devices.addAll(devices);
        }
    }

    /**
     * Flags every discovered device whose address another device advertises as a neighbor management address.
     * @param devices the scanned devices, before tier classification
     */
    static void markAdvertisedManagementAddresses(List<SnmpDevice> devices) {
        Set<InetAddress> advertised = new HashSet<>();
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            for (Connection c : dev.getNeighbors()) {
                if (c.getDestMgmtAddress() != null) {
                    advertised.add(c.getDestMgmtAddress());
                } else if (c.getType() == DiscoveryType.LLDP && c.getDestAddress() != null) {
                    // for LLDP the destination address is the advertised management address
                    advertised.add(c.getDestAddress());
                }
            }
        }
        for (SnmpDevice dev : devices) {
            if (advertised.contains(dev.getAddress())) {
                dev.setAdvertisedManagementAddress(true);
            }
        }
    }

    /**
     * Indexes are built of interface networks by IP and of devices by id, LLDP chassis id, CDP
     * device id, local BGP endpoint and OSPF router id. BGP sessions back to the device itself are
     * dropped. Each connection without a far-end interface is then resolved by identifier, by IP
     * and MAC, or from a sibling connection. Remaining unresolved far ends that share an
     * identifier get one common management address.
     */
    private static void findDestInterfaces(List<SnmpDevice> devices) {
        // one IP address may appear on interfaces of several devices
        ArrayListMultimap<InetAddress, IpNetwork> networksByIp = ArrayListMultimap.create();
        Map<Long, SnmpDevice> devicesById = new HashMap<>();
        Map<String, SnmpDevice> devicesByChassisId = new HashMap<>();
        Map<String, SnmpDevice> devicesByCdpDevId = new HashMap<>();
        Map<BgpPeerKey, SnmpDevice> devicesByBgpId = new HashMap<>();
        Map<String, SnmpDevice> devicesByOspfRouterId = new HashMap<>();
        devices.stream()
                // sort by id so the same device wins on duplicate keys
                .sorted(SnmpHelper::compareById)
                .forEach(dev1 -> {
                    if (dev1.getLldpChassisId() != null) {
                        devicesByChassisId.putIfAbsent(dev1.getLldpChassisId(), dev1);
                    }

                    if (dev1.getCdpDeviceId() != null) {
                        devicesByCdpDevId.putIfAbsent(dev1.getCdpDeviceId(), dev1);
                    }

                    if (dev1.getOspfRouterId() != null) {
                        SnmpDevice prev = devicesByOspfRouterId.putIfAbsent(dev1.getOspfRouterId(), dev1);
                        if (prev != null && prev.getId() != dev1.getId() && log.isDebugEnabled()) {
                            log.info(String.format("Duplicate OSPF routerId: dev1=%s, dev2=%s, routerId=%s",
                                    InetAddresses.toAddrString(prev.getAddress()),
                                    InetAddresses.toAddrString(dev1.getAddress()),
                                    dev1.getOspfRouterId()));
                        }
                    }

                    if (dev1.getNeighbors() != null) {
                        for (Connection c : dev1.getNeighbors()) {
                            // The key is the device's own end of each BGP session, its local
                            // address and local identifier. A far end is found later by building
                            // the same key from the connection's destination address and
                            // identifier.
                            if (c.getType() == DiscoveryType.BGP) {
                                SnmpDevice prev = devicesByBgpId.putIfAbsent(
                                        new BgpPeerKey(c.getSrcAddress(), c.getSrcId()), dev1);
                                if (prev != null && prev.getId() != dev1.getId()
                                        && log.isDebugEnabled()) {
                                    log.info(String.format("Duplicate BGP identifier: dev1=%s, dev2=%s, "
                                            + "bgpLocalAddr=%s, bgpLocalId=%s",
                                            InetAddresses.toAddrString(prev.getAddress()),
                                            InetAddresses.toAddrString(dev1.getAddress()),
                                            InetAddresses.toAddrString(c.getSrcAddress()), c.getSrcId()));
                                }
                            }
                        }
                    }

                    // Only devices with interface entries are indexed by id, and only the first
                    // device with a given id adds its networks. A repeated id therefore cannot add
                    // the same interfaces twice.
                    if (dev1.getIfEntries() != null && devicesById.putIfAbsent(dev1.getId(), dev1) == null) {
                        dev1.getIfEntries().forEach((idx, e) -> {
                            if (e.getNetworks() != null) {
                                e.getNetworks().forEach(n -> networksByIp.put(n.getIpAddress(), n));
                            }
                        });
                    }
                });
        if (!devicesByBgpId.isEmpty()) {
            // drop BGP sessions whose far end is the device itself
            for (SnmpDevice dev : devices) {
                if (dev.getNeighbors() != null) {
                    // A BGP connection is removed when its destination key maps back to this same
                    // device, meaning its peer is one of the device's own local endpoints.
                    dev.getNeighbors().removeIf(con -> con.getType() == DiscoveryType.BGP
                            && dev == devicesByBgpId.get(new BgpPeerKey(con.getDestAddress(), con.getDestId())));
                }
            }
        }
        for (InetAddress a : networksByIp.keySet()) {
            // Candidates that share an IP are ordered so the preferred interface comes first. The
            // order is non-zero index, then physical interfaces, then longer prefixes, then lower
            // index, MAC and device id. For example, a physical port with a /24 ranks above a
            // virtual /32 because physical is compared before prefix length.
            networksByIp.get(a).sort((n1, n2) -> {
                IfEntry e1 = n1.getIfEntry();
                IfEntry e2 = n2.getIfEntry();
                // interfaces with a non-zero index first
                int cmp = Boolean.compare(e2.getIndex() != 0, e1.getIndex() != 0);
                if (cmp != 0) {
                    return cmp;
                }
                // physical first
                cmp = Boolean.compare(e2.isPhysical(), e1.isPhysical());
                if (cmp != 0) {
                    return cmp;
                }
                // longer prefixes first
                cmp = Integer.compare(n2.getPrefixLength(), n1.getPrefixLength());
                if (cmp != 0) {
                    return cmp;
                }
                // low interface number first
                cmp = Integer.compare(e1.getIndex(), e2.getIndex());
                if (cmp != 0) {
                    return cmp;
                }
                // low MAC first
                cmp = Long.compare(e1.getMac(), e2.getMac());
                if (cmp != 0) {
                    return cmp;
                }
                // low device ID first
                return Long.compareUnsigned(e1.getDeviceId(), e2.getDeviceId());
            });
        }
        // find destination interface by destination IP and optionally chassis-id.
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() != null) {
                dev.getNeighbors().forEach(c -> {
                    // Connections whose interface is already known are left alone, so this never
                    // overwrites a result set by ConnectionsFinder.
                    if (c.getDestIfEntry() == null && c.getDestAddress() != null) {
                        List<IpNetwork> networks =
                                networksByIp.containsKey(c.getDestAddress()) ? networksByIp.get(c.getDestAddress())
                                        : List.of();
                        // An identifier selects the device map that matches the connection type.
                        // setDestDev returns null once it has fixed the interface, and isEmpty
                        // below treats that null as done.
                        if (c.getDestId() != null) {
                            if (c.getType() == DiscoveryType.LLDP) {
                                networks = setDestDev(devicesByChassisId, networks, c, c.getDestId());
                            } else if (c.getType() == DiscoveryType.CDP) {
                                networks = setDestDev(devicesByCdpDevId, networks, c, c.getDestId());
                            } else if (c.getType() == DiscoveryType.BGP) {
                                networks = setDestDev(devicesByBgpId, networks, c,
                                        new BgpPeerKey(c.getDestAddress(), c.getDestId()));
                            } else if (c.getType() == DiscoveryType.OSPF) {
                                // OSPF resolves by router id alone and takes the far interface by
                                // the reported ifIndex, ignoring the IP candidates. If the router
                                // id is unknown, it falls through to the IP-based match.
                                SnmpDevice destDev = devicesByOspfRouterId.get(c.getDestId());
                                if (destDev != null) {
                                    c.setDestDevice(destDev);
                                    if (c.getDestIfId() != 0 && destDev.getIfEntries() != null) {
                                        IfEntry destIf = destDev.getIfEntries().get(c.getDestIfId());
                                        if (destIf != null) {
                                            c.setDestIfEntry(destIf);
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                        if (CollectionUtils.isEmpty(networks)) {
                            return;
                        }
                        // A known far-end MAC keeps only the candidates whose interface has that
                        // MAC. This may leave none, in which case findConnectedInterface receives
                        // an empty list.
                        if (c.getDestMacAddress() != null) {
                            networks = networks.stream()
                                    .filter(net -> net.getIfEntry().getMac() == c.getDestMacAddress())
                                    .toList();
                        }
                        IfEntry srcIf = dev.getIfEntries() != null ? dev.getIfEntries().get(c.getSrcIfIndex()) : null;
                        // The local interface, which may be null, is passed along so
                        // DeviceInterfaceFinder can pick the candidate connected to it. The device
                        // is then looked up by the id the chosen interface carries.
                        IfEntry destIf = DeviceInterfaceFinder.findConnectedInterface(srcIf, networks);
                        if (destIf != null) {
                            c.setDestIfEntry(destIf);
                            c.setDestDevice(devicesById.get(destIf.getDeviceId()));
                        }
                    }
                });
            }
        }
        // resolve the remaining far ends from other connections
        for (SnmpDevice dev : devices) {
            backfillFarEndsOnSameLink(dev);
        }
        mergeUnresolvedFarEnds(devices);
    }

    /**
     * Resolves a far end another connection of the same device and the same local interface has already pinned to a
     * discovered device. Nothing is copied where the resolved connections disagree.
     */
    private static void backfillFarEndsOnSameLink(SnmpDevice dev) {
        if (dev.getNeighbors() == null) {
            return;
        }
        Map<FarEndOnLink, Connection> resolved = new HashMap<>();
        Map<FarEndOnLink, IfEntry> resolvedIf = new HashMap<>();
        Set<FarEndOnLink> disagreeing = new HashSet<>();
        Set<FarEndOnLink> ifDisagreeing = new HashSet<>();
        // a neighbor whose device has been resolved already
        for (Connection c : dev.getNeighbors()) {
            if (c.getDestDevice() == null || c.getDestAddress() == null) {
                continue;
            }
            // The local ifIndex is part of the key, so the same far address seen on two different
            // local interfaces never shares a resolution.
            FarEndOnLink link = new FarEndOnLink(c.getSrcIfIndex(), c.getDestAddress());
            Connection first = resolved.putIfAbsent(link, c);
            if (first != null && first.getDestDevice().getId() != c.getDestDevice().getId()) {
                disagreeing.add(link);
            }
            if (c.getDestIfEntry() != null) {
                IfEntry firstIf = resolvedIf.putIfAbsent(link, c.getDestIfEntry());
                // on a disagreement about the far-end interface the device is still copied, the interface is not
                if (firstIf != null && firstIf.getIndex() != c.getDestIfEntry().getIndex()) {
                    ifDisagreeing.add(link);
                }
            }
        }
        if (resolved.isEmpty()) {
            return;
        }
        // neighbor unresolved but on the same link
        for (Connection c : dev.getNeighbors()) {
            if (c.getDestDevice() != null || c.getDestAddress() == null) {
                continue;
            }
            FarEndOnLink link = new FarEndOnLink(c.getSrcIfIndex(), c.getDestAddress());
            Connection from = disagreeing.contains(link) ? null : resolved.get(link);
            if (from == null) {
                continue;
            }
            c.setDestDevice(from.getDestDevice());
            IfEntry destIf = ifDisagreeing.contains(link) ? null : resolvedIf.get(link);
            if (c.getDestIfEntry() == null && destIf != null) {
                c.setDestIfEntry(destIf);
            }
            if (log.isDebugEnabled()) {
                log.debug("Far end resolved from a connection on the same link: " + dev.getAddress()
                        + " if " + c.getSrcIfIndex() + " -> " + c.getDestAddress() + " is "
                        + from.getDestDevice().getAddress() + ", taken from " + from.getType()
                        + " by " + c.getType());
            }
        }
    }

    /**
     * This key identifies a link from the device's side: the local interface index and the far-end
     * address reached through it.
     */
    private record FarEndOnLink(int srcIfIndex, InetAddress destAddress) {
    }

    /**
     * Gives the unresolved connections naming the same far end (by type and identifier) one common management
     * address. An address chosen for several far ends is assigned to none of them, and a far end reported in
     * different autonomous systems is left alone.
     */
    private static void mergeUnresolvedFarEnds(List<SnmpDevice> devices) {
        Map<FarEndId, List<Connection>> groups = new LinkedHashMap<>();
        for (SnmpDevice dev : devices) {
            if (dev.getNeighbors() == null) {
                continue;
            }
            for (Connection c : dev.getNeighbors()) {
                if (c.getDestDevice() == null && c.getDestId() != null && c.getDestMgmtAddress() == null
                        && SnmpHelper.isUsableAddress(c.getDestAddress())) {
                    groups.computeIfAbsent(new FarEndId(c.getType(), c.getDestId()),
                            k -> new ArrayList<>()).add(c);
                }
            }
        }
        Set<InetAddress> claimed = new HashSet<>();
        Set<InetAddress> contested = new HashSet<>();
        Map<FarEndId, InetAddress> chosen = new LinkedHashMap<>();
        groups.forEach((id, members) -> {
            InetAddress address = representativeAddress(id, members);
            if (address == null) {
                return;
            }
            chosen.put(id, address);
            // Set.add returns false for an address that another group already chose. Such an
            // address becomes contested, and every group that chose it is skipped later.
            if (!claimed.add(address)) {
                contested.add(address);
            }
        });
        chosen.forEach((id, address) -> {
            List<Connection> members = groups.get(id);
            if (contested.contains(address)) {
                if (log.isDebugEnabled()) {
                    log.debug("Far end " + id.type() + " " + id.destId() + " is one of several naming "
                            + address + ", so none of them is merged onto it");
                }
                return;
            }
            for (Connection c1 : members) {
                c1.setDestMgmtAddress(address);
            }
            if (log.isDebugEnabled() && members.size() > 1) {
                log.debug("Far end " + id.type() + " " + id.destId() + " reached by " + members.size()
                        + " sessions is reported at " + address);
            }
        });
    }

    /**
     * The lowest destination address of the connections, or null when they report different AS numbers or the
     * address is link-local.
     */
    private static InetAddress representativeAddress(FarEndId id, List<Connection> members) {
        InetAddress lowest = null;
        long as = 0;
        for (Connection c : members) {
            if (c.getDestAs() != 0) {
                if (as != 0 && as != c.getDestAs()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Far end " + id.destId() + " is reported in AS " + as + " and AS "
                                + c.getDestAs() + ", so its sessions are not merged");
                    }
                    return null;
                }
                as = c.getDestAs();
            }
            if (lowest == null || InetAddressUtils.compareAddresses(c.getDestAddress().getAddress(),
                    lowest.getAddress()) < 0) {
                lowest = c.getDestAddress();
            }
        }
        // a link-local address cannot identify the far end
        return lowest != null && !lowest.isLinkLocalAddress() ? lowest : null;
    }

    private record FarEndId(DiscoveryType type, String destId) {
    }

    /**
     * The result takes one of three forms. It is null when the device found by the key has exactly
     * one candidate network and its interface has been set. It is the candidates narrowed to that
     * device, possibly empty, when several or none remain. It is the unchanged list when the key
     * is unknown. In the first two cases the far-end device is already set.
     */
    private static <T> List<IpNetwork> setDestDev(Map<T, SnmpDevice> deviceMap,
                                                  List<IpNetwork> networks,
                                                  Connection c,
                                                  T key) {
        SnmpDevice destDev = deviceMap.get(key);
        if (destDev != null) {
            // narrow down the candidate networks to those of the device found by the key
            networks = networks.stream().filter(n -> n.getIfEntry().getDeviceId() == destDev.getId()).toList();
            c.setDestDevice(destDev);
            // a single candidate decides the interface, otherwise the caller chooses among the rest
            if (networks.size() == 1) {
                c.setDestIfEntry(networks.get(0).getIfEntry());
                return null;
            }
        }
        return networks;
    }

    @Override
    public synchronized void close() {
        log.debug("Scanner is about to be closed");
        active.set(false);
        try {
            executor.shutdown();
        } catch (Throwable t) {
            log.warn("Executor shutdown failed", t);
        }
        for (Snmp snmp : snmpList) {
            try {
                snmp.close();
            } catch (Throwable t) {
                log.warn("SNMP close failed", t);
            }
        }
        if (snmpThreadPool != null) {
            try {
                snmpThreadPool.cancel();
            } catch (Throwable t) {
                log.warn("Thread pool cancel failed", t);
            }
        }
        log.debug("Scanner is closed");
    }

    /**
     * This computes the number of probes the constructor checks against the limit. Each address
     * counts once for a range with named credentials, or once per credential set otherwise. Ranges
     * with unknown credentials are reported with code 404 and skipped, even when they are not
     * seeds. Traversal counts seed ranges only. An undefined or oversized range, or overflow in
     * the exact arithmetic, returns Long.MAX_VALUE so the constructor rejects it.
     */
    private long getTotalIPs(List<DiscoveryRange> ranges, boolean enableTraversal) {
        long total = 0;
        int idx = 0;
        for (DiscoveryRange r : ranges) {
            idx++;
            SnmpCredentials cred;
            if (StringUtils.isNotEmpty(r.getCredentials())) {
                cred = credProvider.getCredentials(r.getCredentials());
                if (cred == null) {
                    if (logService != null) {
                        logService.warn(404, "snmp.credentials.not.found", new Object[] {"SNMP auto-discovery",
                                r.getCredentials(), idx, r.getAddresses()});
                    } else {
                        log.warn("Credentials not found: " + r.getCredentials());
                    }
                    continue;
                }
            } else {
                cred = null;
            }
            if (enableTraversal && !r.isTraversalSeed()) {
                continue;
            }
            long ips = getNumberOfIPs(r);
            if (ips < 0) {
                return Long.MAX_VALUE;
            }
            try {
                if (cred == null) {
                    ips = Math.multiplyExact(ips, credProvider.getCredentialsSize());
                }
                total = Math.addExact(total, ips);
            } catch (Exception e) {
                log.warn("IPs total overflow: " + e);
                return Long.MAX_VALUE;
            }
        }
        return total;
    }

    private static long getNumberOfIPs(DiscoveryRange r) {
        if (r.getRange4() != null) {
            return Integer.toUnsignedLong(r.getRange4().getHigh() - r.getRange4().getLow()) + 1L;
        } else if (r.getRange6() != null) {
            BigInteger low = new BigInteger(r.getRange6().getLow().toByteArray());
            BigInteger high = new BigInteger(r.getRange6().getHigh().toByteArray());
            try {
                // longValueExact throws when the IPv6 span does not fit a long, and the method
                // then returns -1 to signal a range too large to count.
                return high.subtract(low).longValueExact() + 1L;
            } catch (Exception e) {
                log.warn("IPv6 range overflow: " + e);
                return -1L;
            }
        } else {
            log.warn("IPv4 or IPv6 ranges are not defined: " + r);
            return -1L;
        }
    }

    /**
     * Both dumps are built only at debug level. The second dump covers only devices with interface
     * entries, listing their neighbors, bridge forwarding addresses and interfaces.
     */
    private static void printDevices(List<SnmpDevice> devices) {
        if (log.isDebugEnabled()) {
            StringBuilder bld = new StringBuilder();
            bld.append("All SNMP devices:\n");
            devices.forEach(dev -> bld.append(dev).append('\n'));
            log.debug(bld);
        }
        if (log.isDebugEnabled()) {
            devices.stream()
                    .filter(d -> d.getIfEntries() != null)
                    .forEach(dev ->
                            log.debug("Dev " + Long.toHexString(dev.getId()) + " "
                                    + dev.getAddress().getHostAddress() + ":" + dev.getPort()
                                    + " (" + dev.getCredentials() + ")\nNeighbors: " + dev.getNeighbors()
                                    + "\nBridgeAddresses: " + dev.getBridgeFwdAddresses()
                                    + "\nifEntry: " + dev.getIfEntries().values()));
        }
    }

    /**
     * A task probes one address with one credential set. The executor runs it in scan mode, and
     * SnmpDiscovery.testDevice runs it inline in traversal mode. The first GET fetches the system
     * scalars. A successful answer then leads to polling interfaces, bridge tables, neighbors and
     * routes. Whatever builder exists when the task ends is built and added, and the latch, if
     * any, is counted down.
     */
    private class SnmpTask implements Runnable {

        private final InetAddress address;
        private final DiscoveryRange range;

        private final Snmp snmp;
        private final SnmpCredentials cred;
        private final OctetString securityName;

        /**
         * These are per-run state, set by run and read by its helper methods. A task instance is
         * therefore meant to run once.
         */
        private SnmpDevice.Builder devBld;
        private SnmpDevice device;
        private SnmpClient client;

        public SnmpTask(InetAddress address, DiscoveryRange range, SnmpCredentials cred, OctetString securityName) {
            this.address = address;
            this.range = range;
            this.cred = cred;
            // The Snmp instance is chosen by credential name. A credential whose name was never
            // registered leaves it null, and run then only logs a warning.
            this.snmp = credToSnmp.get(cred.getName());
            this.securityName = securityName;
        }

        public SnmpDevice getResult() {
            return device;
        }

        @Override
        public void run() {

            // Both early returns here come before the try, so they neither add a device nor count
            // down the latch.
            if (!active.get()) {
                return;
            }

            if (snmp == null) {
                log.warn("SNMP object not found for credentials: " + cred.getName());
                return;
            }

            try {
                Target<UdpAddress> target = SnmpUtils.buildTarget(
                        cred, securityName, new UdpAddress(address, range.getPort()), retries, timeout);
                client = new SnmpClient(getName(), snmp, cred, target, enableStpPolling, nextHopStats, macMemory);
                ResponseEvent<UdpAddress> response = client.snmpGet(client::configureGetPduWithEngineId, SnmpConst.requestVars);
                // No response, for example after timeouts and retries, ends the probe. The finally
                // block still counts the latch down and adds no device.
                if (response == null || response.getResponse() == null) {
                    return;
                }
                if (log.isTraceEnabled()) {
                    log.trace(client.getName() + " " + response.getResponse());
                }
                // devBld is assigned before any detail polling. A device is therefore still
                // recorded with the data gathered so far if a later request throws.
                devBld = buildDevice(response.getResponse());
                client.setDevice(devBld);
                if (devBld.skip() && log.isDebugEnabled()) {
                    log.debug(client.getName() + " skip device: " + devBld);
                }
                // details are polled only from an agent that answered successfully
                if (devBld.isSuccess()) {
                    // Interfaces are walked only when ifNumber is positive, and the bridge port
                    // mapping only when dot1dBaseNumPorts is positive. Otherwise the value is an
                    // empty map, so both fields are always set on success.
                    Map<Integer, IfEntry> idxMapping = devBld.getIfNumber() > 0
                            ? client.getInterfaces()
                            : Collections.emptyMap();
                    devBld.ifEntries(idxMapping);
                    Map<Integer, Integer> portIfIndexMap = devBld.getDot1dBaseNumPorts() > 0
                            ? client.getPortIfIndexMapping()
                            : Collections.emptyMap();
                    devBld.portIfIndexMap(portIfIndexMap);
                    if (!portIfIndexMap.isEmpty()) {
                        devBld.bridgeFwdAddresses(
                                client.getBridgeForwardingAddresses(portIfIndexMap, devBld.getDot1qNumVlans()));
                        devBld.bridgeFwdByFdb(client.getBridgeFwdByFdb());
                        if (CollectionUtils.isNotEmpty(devBld.getBridgeFwdAddresses())) {
                            devBld.addCapability(Capability.BRIDGE);
                        }
                        // When the STP version is unknown, any bridge port number above 255 marks
                        // it as RSTP and otherwise as COMPATIBLE. For example, a switch with port
                        // 300 is RSTP.
                        if (devBld.getStpVersion() == StpVersion.UNKNOWN) {
                            devBld.stpVersion(portIfIndexMap.entrySet().stream().anyMatch(e -> e.getKey() > 255)
                                    ? StpVersion.RSTP : StpVersion.COMPATIBLE);
                        }

                        pollPortDetails(portIfIndexMap, idxMapping);
                    } else {
                        devBld.bridgeFwdAddresses(Collections.emptyList());
                    }
                    // Neighbor discovery needs the interface map. Each polling step receives the
                    // current connection set and returns the updated one, so the order LLDP, CDP,
                    // forwarding, BGP, OSPF adds to a single set.
                    if (!idxMapping.isEmpty()) {
                        Set<Connection> neighbors = client.getLldpNeighbors(portIfIndexMap, this::addNeighborDevice);
                        if (devBld.getPen() == SnmpConst.CISCO_PEN) {
                            neighbors = client.getCdpNeighbors(neighbors, this::addNeighborDevice);
                        }
                        // The route count is the larger of inetCidrRouteNumber and the sum of the
                        // IPv4 CIDR and IPv6 counts. For example, 500 versus 300 + 400 gives 700.
                        int routes = Math.max(devBld.getInetCidrRouteNumber(),
                                devBld.getIpCidrRouteNumber() + devBld.getIpv6RouteNumber());
                        // Route-related polling, which covers ARP, FHRP groups, forwarding, BGP
                        // and OSPF, runs only for a device with the router capability or at least
                        // one route.
                        if (Capability.ROUTER.check(devBld.getCapabilities()) || routes > 0) {
                            Map<ArpKey, Long> arpTable = client.pollArpTable(idxMapping, portIfIndexMap);
                            if (log.isTraceEnabled()) {
                                log.trace(client.getName() + " ARP table: " + arpTable.size() + " entries");
                            }
                            if (enableDeviceTiers && enableVrrp) {
                                devBld.fhrpGroups(client.pollFhrpGroups());
                            }
                            neighbors = getIpForwarding(devBld, neighbors, idxMapping, arpTable, routes);
                            if (enableBgp) {
                                neighbors = client.pollBgpConnections(neighbors, idxMapping, arpTable);
                            }
                            if (enableOspf) {
                                neighbors = client.pollOspfv3Connections(neighbors, idxMapping, arpTable);
                            }
                        }
                        devBld.neighbors(neighbors);
                    }
                }
            } catch (IOException e) {
                // I/O errors such as unreachable agents are normal during a sweep and are logged
                // only at trace level. Other failures are logged as warnings, with the stack trace
                // attached only when trace logging is on.
                if (log.isTraceEnabled()) {
                    log.trace(getName() + " SnmpGet IO error: " + e);
                }
            } catch (Throwable e) {
                String errMsg = getName() + " SnmpGet failed: " + e;
                log.warn(errMsg, log.isTraceEnabled() ? e : null);
            } finally {
                if (devBld != null) {
                    device = devBld.build();
                    addDevice(device);
                }
                if (countDown != null) {
                    countDown.countDown();
                }
            }
        }

        /**
         * With device tiers disabled, this returns immediately. The interface stack and LAG port
         * tables also depend on flags in SnmpHelper, and edge ports additionally depend on STP
         * polling.
         */
        private void pollPortDetails(Map<Integer, Integer> portIfIndexMap, Map<Integer, IfEntry> idxMapping) {
            if (!enableDeviceTiers) {
                // port details are polled only with device tiers enabled
                return;
            }
            // the interface stack is polled only where the interfaces are known
            if (SnmpHelper.IF_STACK_TABLE_POLLING_ENABLED && !idxMapping.isEmpty()) {
                devBld.ifStackHigherLayers(client.pollIfStackTable());
            }
            if (SnmpHelper.LAG_PORT_TABLE_POLLING_ENABLED) {
                devBld.lagPorts(client.pollLagPorts());
            }
            if (enableStpPolling) {
                devBld.edgePorts(pollEdgePorts(portIfIndexMap));
            }
        }

        /**
         * The vendor table is tried first only for the vendor PEN named in the code comment. An
         * empty result falls back to the standard query, which is the flag false.
         */
        private Map<Integer, EdgePortState> pollEdgePorts(Map<Integer, Integer> portIfIndexMap) {
            // devices with PEN 9 try the vendor table first
            Map<Integer, EdgePortState> edgePorts = devBld.getPen() == SnmpConst.CISCO_PEN
                    ? client.pollEdgePorts(portIfIndexMap, true)
                    : Map.of();
            if (edgePorts.isEmpty()) {
                edgePorts = client.pollEdgePorts(portIfIndexMap, false);
            }
            return edgePorts;
        }

        /**
         * Each neighbor reported by LLDP or CDP is recorded as a placeholder device marked
         * lldpNeighbor, on the default SNMP port. The placeholder is addressed at its CDP
         * management address when one is present. Otherwise it uses the address the hello came
         * from. Unusable addresses are dropped.
         */
        private void addNeighborDevice(NeighborDevice dev, InetAddress a) {
            if (!SnmpHelper.isUsableAddress(a)) {
                // skip addresses no device can answer at
                if (log.isTraceEnabled()) {
                    log.trace("Ignoring the neighbour " + dev.sysName() + " advertised at " + a
                            + ", which is not an address a device can answer at");
                }
                return;
            }
            // A management address learned over CDP supersedes an IP address where the neighbor hello
            // had arrived from.
            InetAddress mgmt =  dev.cdpMgmtAddress();
            SnmpDevice.Builder bld = SnmpDevice.builder()
                    .address(mgmt != null ? mgmt : a)
                    .port(SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT)
                    .sysObjectId(dev.sysObjectId() != null ? dev.sysObjectId().toDottedString() : null)
                    .pen(groupMapping.getPen(dev.sysObjectId()))
                    .sysName(dev.sysName())
                    .sysDescr(dev.sysDescr())
                    .lldpChassisId(dev.lldpChassisId())
                    .cdpDeviceId(dev.cdpDeviceId())
                    .capabilities(dev.capabilities())
                    .lldpNeighbor(true);
            // The checker passed here always answers false, so classification sends no requests to
            // a neighbor that was never probed.
            groupMapping.classify(bld, (oids, ruleType) -> false);
            // The hello address is kept on a synthetic interface at index 0 with prefix length 0.
            // This lets IP-based lookups in findDestInterfaces still reach the device at its
            // management address.
            if (mgmt != null && !mgmt.equals(a)) {
                // keep the address the hello came from on a synthetic interface
                IfEntry e = SnmpHelper.buildSyntheticInterface();
                e.addNetwork(a, 0);
                Map<Integer, IfEntry> entries = new HashMap<>();
                entries.put(0, e);
                bld.ifEntries(entries);
            }
            addDevice(bld.build());
        }

        /**
         * There are three cases. No routes means nothing is polled. More routes than maxCidrRoutes
         * means the routes are probed when the limit is positive and skipped otherwise. Anything
         * else means a full table walk. For example, 25000 routes with the default limit of 10000
         * are probed. The subnet and route lists are allocated, and stored on the device, only
         * when device tiers are enabled, and null is passed otherwise.
         */
        private Set<Connection> getIpForwarding(SnmpDevice.Builder bld, Set<Connection> neighbors, Map<Integer, IfEntry> idxMapping,
                                                Map<ArpKey, Long> arpTable, int routes) {
            if (routes == 0) {
                if (log.isDebugEnabled()) {
                    log.debug(client.getName() + ": no CIDR routes, skip IP-FORWARDING");
                }
            } else if (routes > SnmpScanner.this.maxCidrRoutes) {
                // too many routes for the full table walk, the routes are only probed
                if (SnmpScanner.this.maxCidrRoutes > 0) {
                    if (logService != null) {
                        logService.info("snmp.max.cidr.routes.limit", new Object[] {"SNMP auto-discovery",
                                bld.getSysName(), address.getHostAddress(), routes, maxCidrRoutes});
                    } else {
                        log.info(client.getName() + ": " + routes + " CIDR routes exceed the limit " + maxCidrRoutes);
                    }
                    List<LocalSubnet> probedSubnets = enableDeviceTiers ? new ArrayList<>() : null;
                    List<RemoteRoute> probedRoutes = enableDeviceTiers ? new ArrayList<>() : null;
                    neighbors = client.probeRoutes(bld, neighbors, idxMapping, arpTable, probedSubnets, probedRoutes);
                    if (enableDeviceTiers) {
                        devBld.localSubnets(probedSubnets);
                        devBld.remoteRoutes(probedRoutes);
                    }
                }
            } else {
                List<LocalSubnet> localSubnets = enableDeviceTiers ? new ArrayList<>() : null;
                List<RemoteRoute> remoteRoutes = enableDeviceTiers ? new ArrayList<>() : null;
                neighbors = client.getIpForwarding(bld, neighbors, idxMapping, arpTable, localSubnets, remoteRoutes);
                if (enableDeviceTiers) {
                    devBld.localSubnets(localSubnets);
                    devBld.remoteRoutes(remoteRoutes);
                }
            }
            return neighbors;
        }

        /**
         * All fields are read from the single first response. If that response failed, checkError
         * retries them one by one. Only after success does the method fetch the CDP global device
         * id for the vendor PEN, turning an empty string into null, and run classification, whose
         * OID rules may send further requests through checkOids.
         */
        private SnmpDevice.Builder buildDevice(PDU respPdu) {
            SnmpDevice.Builder bld = SnmpDevice.builder();
            setSysObjectId(bld, respPdu);
            bld.address(address)
                    .port(range.getPort())
                    .credentials(cred.getName())
                    .engineId(SnmpHelper.getEngineId(respPdu))
                    .snmpVersion(cred.getVersion())
                    .securityLevel(cred.getSecurityLevel() != null ? cred.getSecurityLevel().getId() : 0)
                    .sysDescr(SnmpHelper.getValue(respPdu, SnmpConstants.sysDescr))
                    .sysName(SnmpHelper.getValue(respPdu, SnmpConstants.sysName))
                    .sysLocation(SnmpHelper.getValue(respPdu, SnmpConstants.sysLocation))
                    .lldpChassisId(SnmpHelper.getHexString(respPdu.getVariable(SnmpConst.lldpLocChassisId)))
                    .capabilities(SnmpHelper.getCapabilities(respPdu.getVariable(SnmpConst.lldpLocSysCapEnabled)))
                    .sysServicesAndCapabilities(SnmpHelper.getInt32(respPdu.getVariable(SnmpConstants.sysServices)))
                    .stpVersion(SnmpHelper.getInt32(respPdu.getVariable(SnmpConst.dot1dStpVersion)))
                    .ipForwarding(SnmpHelper.getInt32(respPdu.getVariable(SnmpConst.ipForwarding)))
                    .ifNumber(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.ifNumber)))
                    .baseBridgeAddress(SnmpHelper.getBytes(respPdu.getVariable(SnmpConst.dot1dBaseBridgeAddress)))
                    .dot1dBaseNumPorts(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.dot1dBaseNumPorts)))
                    .dot1qNumVlans(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.dot1qNumVlans)))
                    .inetCidrRouteNumber(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.inetCidrRouteNumber)))
                    .ipCidrRouteNumber(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.ipCidrRouteNumber)))
                    .ipv6RouteNumber(SnmpHelper.getInt32OrZero(respPdu.getVariable(SnmpConst.ipv6RouteNumber)));
            checkError(bld, respPdu);
            if (bld.isSuccess()) {
                if (bld.getPen() == SnmpConst.CISCO_PEN) {
                    client.requestOID(SnmpConst.cdpGlobalDeviceId, pdu -> bld.cdpDeviceId(
                            StringUtils.defaultIfEmpty(SnmpHelper.getValue(pdu, SnmpConst.cdpGlobalDeviceId), null)));
                }
                groupMapping.classify(bld, this::checkOids);
            }
            return bld;
        }


        /**
         * SCALAR rules send one GET for all OIDs and match if any of them returns a value that is
         * not Null. snmp4j also represents noSuchObject, noSuchInstance and endOfMibView as Null.
         * BRANCH rules send a GETNEXT per OID and match when the next OID still lies under the
         * requested one. For example, a request for 1.3.6.1.2.1.17 answered with
         * 1.3.6.1.2.1.17.1.1.0 matches, while an answer under .18 does not. Any exception counts
         * as no match.
         */
        private boolean checkOids(List<OID> oids, OidRuleType ruleType) {
            try {
                switch (ruleType) {
                    case SCALAR: {
                        List<VariableBinding> request = oids.stream().map(VariableBinding::new).toList();
                        ResponseEvent<UdpAddress> response = client.snmpGet(client::configureGetPdu, request);
                        if (response != null && response.getResponse() != null) {
                            if (log.isTraceEnabled()) {
                                log.trace(client.getName() + " hasOID: " + response.getResponse());
                            }
                            for (OID oid : oids) {
                                Variable v = response.getResponse().getVariable(oid);
                                if (v != null && !(v instanceof Null)) {
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case BRANCH:
                        // GETNEXT from each OID: the branch exists when the next OID lies under it
                        for (OID oid : oids) {
                            ResponseEvent<UdpAddress> response = client.snmpGetNext(oid);
                            if (response != null && response.getResponse() != null
                                    && response.getResponse().size() > 0) {
                                if (log.isTraceEnabled()) {
                                    log.trace(client.getName() + " hasBranch: " + response.getResponse());
                                }
                                // check that tree is not empty
                                OID res = response.getResponse().get(0).getOid();
                                if (res != null && res.startsWith(oid)) {
                                    return true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                log.warn(client.getName() + "request failed type=" + ruleType + " oids=" + oids + " " + e);
            }
            return false;
        }

        /**
         * This does nothing when the first GET succeeded. For v3, a USM report for an unknown
         * user, an unsupported level or a wrong digest sets a specific message and stops without
         * further requests. Otherwise each object is requested on its own, so one object that the
         * agent rejects does not hide the others. If the device still is not successful, the
         * message is "No objects" for error status 0, or the status text and index.
         */
        private void checkError(SnmpDevice.Builder devBld, PDU respPdu) {
            if (devBld.isSuccess()) {
                return;
            }
            if (cred.getVersion() == SnmpConstants.version3) {
                Variable var;
                if ((var = respPdu.getVariable(SnmpConstants.usmStatsUnknownUserNames)) != null) {
                    devBld.errorMessage("Unknown username: " + var);
                    return;
                }
                if ((var = respPdu.getVariable(SnmpConstants.usmStatsUnsupportedSecLevels)) != null) {
                    devBld.errorMessage("Unsupported security level: " + var);
                    return;
                }
                if ((var = respPdu.getVariable(SnmpConstants.usmStatsWrongDigests)) != null) {
                    devBld.errorMessage("Wrong digest: " + var);
                    return;
                }
            }
            if (log.isTraceEnabled()) {
                log.trace(client.getName() + " error: status=" + respPdu.getErrorStatus() +
                    " index=" + respPdu.getErrorIndex());
            }
            client.requestOID(SnmpConstants.sysDescr, pdu -> {
                devBld.sysDescr(SnmpHelper.getValue(pdu, SnmpConstants.sysDescr));
                // When no engine id has been recorded yet, the context engine id of a scoped
                // response is taken in hex form.
                if (!devBld.hasEngineId() && pdu instanceof ScopedPDU) {
                    OctetString engineId = ((ScopedPDU) pdu).getContextEngineID();
                    if (engineId != null) {
                        devBld.engineId(engineId.toString(16));
                    }
                }
            });
            client.requestOID(SnmpConstants.sysObjectID, pdu -> setSysObjectId(devBld, pdu));
            client.requestOID(SnmpConstants.sysName, pdu -> devBld.sysName(SnmpHelper.getValue(pdu, SnmpConstants.sysName)));
            client.requestOID(SnmpConstants.sysLocation, pdu -> devBld.sysLocation(
                    SnmpHelper.getValue(pdu, SnmpConstants.sysLocation)));
            client.requestOID(SnmpConst.lldpLocChassisId, pdu -> devBld.lldpChassisId(
                    SnmpHelper.getHexString(pdu.getVariable(SnmpConst.lldpLocChassisId))));
            client.requestOID(SnmpConst.lldpLocSysCapEnabled, pdu -> devBld.capabilities(
                    SnmpHelper.getCapabilities(pdu.getVariable(SnmpConst.lldpLocSysCapEnabled))));
            client.requestOID(SnmpConstants.sysServices, pdu -> devBld.sysServicesAndCapabilities(
                    SnmpHelper.getInt32(pdu.getVariable(SnmpConstants.sysServices))));
            client.requestOID(SnmpConst.ipForwarding, pdu -> devBld.ipForwarding(
                    SnmpHelper.getInt32(pdu.getVariable(SnmpConst.ipForwarding))));
            client.requestOID(SnmpConst.ifNumber, pdu -> devBld.ifNumber(
                    SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.ifNumber))));
            client.requestOID(SnmpConst.dot1dBaseBridgeAddress, pdu -> devBld.baseBridgeAddress(
                    SnmpHelper.getBytes(pdu.getVariable(SnmpConst.dot1dBaseBridgeAddress))));
            client.requestOID(SnmpConst.dot1dBaseNumPorts, pdu -> devBld.dot1dBaseNumPorts(
                    SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.dot1dBaseNumPorts))));
            client.requestOID(SnmpConst.inetCidrRouteNumber, pdu -> devBld.inetCidrRouteNumber(
                    SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.inetCidrRouteNumber))));
            client.requestOID(SnmpConst.ipCidrRouteNumber, pdu -> devBld.ipCidrRouteNumber(
                    SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.ipCidrRouteNumber))));
            client.requestOID(SnmpConst.ipv6RouteNumber, pdu -> devBld.ipv6RouteNumber(
                    SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.ipv6RouteNumber))));
            if (enableStpPolling) {
                client.requestOID(SnmpConst.dot1dStpVersion, pdu -> devBld.stpVersion(
                        SnmpHelper.getInt32(pdu.getVariable(SnmpConst.dot1dStpVersion))));
            }
            if (SnmpHelper.Q_BRIDGE_FDB_TABLE_POLLING_ENABLED) {
                client.requestOID(SnmpConst.dot1qNumVlans, pdu -> devBld.dot1qNumVlans(
                        SnmpHelper.getInt32OrZero(pdu.getVariable(SnmpConst.dot1qNumVlans))));
            }
            if (!devBld.hasEngineId()) {
                client.requestOID(SnmpConst.engineIdVar, pdu -> devBld.engineId(SnmpHelper.getEngineId(pdu)));
            }
            if (!devBld.isSuccess()) {
                devBld.errorMessage(respPdu.getErrorStatus() == 0 ? "No objects"
                        : respPdu.getErrorStatus() + ": " + respPdu.getErrorStatusText() +
                        "; index=" + respPdu.getErrorIndex());
            }
        }

        /**
         * A missing or unparsable sysObjectID leaves both the OID and the PEN unset.
         */
        private void setSysObjectId(SnmpDevice.Builder bld, PDU respPdu) {
            OID sysObjectId = SnmpHelper.getOID(respPdu.getVariable(SnmpConstants.sysObjectID));
            if (sysObjectId != null) {
                bld.sysObjectId(sysObjectId.toDottedString());
                bld.pen(groupMapping.getPen(sysObjectId));
            }
        }

        /**
         * This label is used in log lines, in the form address:port (credential name).
         */
        private String getName() {
            return address.getHostAddress() + ":" + range.getPort() + " (" + cred.getName() + ")";
        }
    }

    /**
     * The counter is raised before execute because a running discovery task may schedule neighbors
     * and then finish. Counting first keeps the total above zero until every child is counted. On
     * rejection the increment is undone, so topologyTraversal's wait can still end.
     */
    private void scheduleDiscoveryTask(InetAddress address, DiscoveryRange range)
            throws RejectedExecutionException {
        // Task can schedule others on its own. So it is required to increment counter before actual scheduling.
        activeTasks.getAndIncrement();
        try {
            executor.execute(new SnmpDiscovery(address, range));
        } catch (RejectedExecutionException e) {
            activeTasks.getAndDecrement();
            throw e;
        }
    }

    /**
     * This runs one address through its ranges and credentials by calling SnmpTask inline, then
     * schedules every neighbor address the answers reveal. Its finally block decrements
     * activeTasks and wakes the waiter once nothing is running or queued.
     */
    private class SnmpDiscovery implements Runnable {

        private final DiscoveryRange range;
        private final InetAddress address;

        public SnmpDiscovery(InetAddress address, DiscoveryRange range) {
            this.range = range;
            this.address = address;
        }

        @Override
        public void run() {
            if (!active.get()) {
                return;
            }
            try {
                // A seed task tries only its own range. A neighbor task, created with a null
                // range, tries the ranges credProvider associates with its address.
                List<DiscoveryRange> ranges = range != null ? List.of(range) : credProvider.getRanges(address);
                for (DiscoveryRange r : ranges) {
                    // A range with named credentials is tried with that single credential and does
                    // not stop the loop. For a range without named credentials, the first
                    // credential that yields a valid device ends the whole task, skipping any
                    // remaining ranges.
                    if (StringUtils.isNotEmpty(r.getCredentials())) {
                        SnmpCredentials cred = credProvider.getCredentials(r.getCredentials());
                        if (cred != null) {
                            testDevice(r, cred);
                        }
                    } else if (credProvider.getAllCredentials().stream()
                                .anyMatch(cred -> testDevice(r, cred))) {
                        return;
                    }
                }
            } catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Find devices exception: " + e);
                }
            } finally {
                synchronized(activeTasks) {
                    activeTasks.getAndDecrement();
                    // Notification happens only when nothing is running or queued. The check is
                    // made under the same monitor topologyTraversal waits on, so the wakeup cannot
                    // be missed between its check and its wait.
                    if (activeTasks.get() <= 0 && executor.getQueue().isEmpty()) {
                        activeTasks.notifyAll();
                    }
                }
            }
        }

        private void scheduleNeighbor(InetAddress dest) {
            // Missing and link-local neighbor addresses are never scheduled.
            if (dest == null || dest.isLinkLocalAddress()) {
                return;
            }
            // The add on the synchronized set is an atomic check-and-insert, so each address is
            // scheduled at most once across all threads.
            if (discoveryVisited.add(dest)) {
                scheduleDiscoveryTask(dest, null);
            }
        }

        /**
         * Repeated address and credential pairs return false without probing. The task runs on the
         * current pool thread. Both the management address and the destination address of every
         * connection found are offered for scheduling, even when the device is not valid. The
         * result is the device's isValid, or false when no device was built.
         */
        private boolean testDevice(DiscoveryRange r, SnmpCredentials cred) {
            if (!devCredVisited.add(new DeviceCredPair(address, cred.getName()))) {
                return false;
            }
            SnmpTask task = new SnmpTask(address, r, cred, SnmpUtils.getSecurityName(cred));
            task.run();
            if (task.getResult() != null) {
                if (task.getResult().getNeighbors() != null) {
                    for (Connection con : task.getResult().getNeighbors()) {
                        scheduleNeighbor(con.getDestMgmtAddress());
                        scheduleNeighbor(con.getDestAddress());
                    }
                }
                return task.getResult().isValid();
            }
            return false;
        }
    }

    /**
     * This key pairs an address with a credential name for devCredVisited. equals and hashCode
     * dereference both fields, so neither may be null.
     */
    private static class DeviceCredPair {
        InetAddress address;
        String credentials;

        public DeviceCredPair(InetAddress address, String credentials) {
            this.address = address;
            this.credentials = credentials;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DeviceCredPair that = (DeviceCredPair) o;
            return address.equals(that.address) && credentials.equals(that.credentials);
        }

        @Override
        public int hashCode() {
            int result = address.hashCode();
            // This is the usual 31-multiplier combination of the address hash and the
            // credential-name hash, consistent with equals.
            result = 31 * result + credentials.hashCode();
            return result;
        }
    }
}
