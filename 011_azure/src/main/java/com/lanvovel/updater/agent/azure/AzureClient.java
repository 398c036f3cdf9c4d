/*
 * Connects to Azure management across every enabled subscription of one credential set and builds
 * the agent's view of the cloud network. It copies virtual networks, peering routes, VMs and
 * network interface addresses into the shared AzureContext. Each subscription has its own manager
 * in a list that is locked during every sweep, and each sweep runs the subscriptions in parallel
 * on a thread pool. Interface records resolve their network through the context, so syncNetworks
 * should run before syncInterfaces. Storage consumers that feed the IPFIX exporter are built with
 * the client, started once and stopped by close.
 */
package com.lanvovel.updater.agent.azure;

import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.credentials.MSICredentials;
import com.microsoft.azure.management.compute.PowerState;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.azure.management.network.IPVersion;
import com.microsoft.azure.management.network.Network;
import com.microsoft.azure.management.network.NetworkInterface;
import com.microsoft.azure.management.network.NetworkPeering;
import com.microsoft.azure.management.network.NetworkSecurityGroup;
import com.microsoft.azure.management.network.VirtualNetworkPeeringState;
import com.microsoft.azure.management.resources.Subscription;
import com.microsoft.azure.management.resources.SubscriptionState;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.azure.entity.AzureVM;
import com.lanvovel.updater.agent.azure.entity.Nsg;
import com.lanvovel.updater.agent.azure.entity.Route;
import com.lanvovel.updater.agent.azure.entity.StorageAccountConfig;
import com.lanvovel.updater.agent.azure.entity.VNet;
import com.lanvovel.updater.agent.azure.entity.VNetRoute;
import com.lanvovel.updater.agent.azure.entity.VNetRouteIPv6;
import com.lanvovel.updater.agent.azure.entity.WLRecord;
import com.lanvovel.updater.agent.azure.storage.StorageConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns two thread pools and the storage consumers, so close() must be called to release their
 * threads.
 */
public class AzureClient implements AutoCloseable {
    private static final Log log = LogFactory.getLog(AzureClient.class);
    /**
     * A relative path, so it is resolved against the process working directory.
     */
    private static final String AZURE_PROPERTIES = "../conf/azure.properties";

    /**
     * Keeps the credentials; it lists subscriptions again in syncSubscriptions and creates one
     * manager for each newly found subscription.
     */
    private final AzureManager.Builder azureBuilder;
    /**
     * One manager per enabled subscription. Every read and change happens while holding this
     * list's lock, because syncSubscriptions edits it and forEachSubscription iterates it.
     */
    private final List<AzureManager> services;
    /**
     * Also serves as the set of known enabled ids: syncSubscriptions uses the return values of put
     * and remove to tell new or deleted subscriptions from known ones.
     */
    private final Map<String, String> subscriptionMap = new HashMap<>(); //subscription id => name
    private final AzureContext context;
    private final ILogService logService;
    private final ExecutorService clientPool;
    private final List<StorageConsumer> storageConsumers;
    private final ExecutorService storageExecutor;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guarded by the synchronized scheduleStorageConsumers, so the consumers are started at most
     * once.
     */
    private boolean consumersScheduled = false;
    /**
     * Incremented by each syncNetworks pass and stamped on every network seen in that pass, then
     * passed to context.removeNetworks.
     */
    private int vnetVersion;
    /**
     * Published route list. It is null until a pass with route sync finishes, after a pass without
     * it, and after cleanRoutes.
     */
    private List<VNetRoute> routes;
    private List<VNetRouteIPv6> routesIPv6;


    /**
     * Any failure while listing subscriptions becomes an AgentConfigurationException at ERROR
     * level, so no client exists without at least one manager.
     */
    private AzureClient(Builder builder) {
        this.context = builder.context;
        this.logService = builder.logService;

        try {
            azureBuilder = AzureManager.newBuilder(builder.credentials);
            List<Subscription> subs = azureBuilder.subscriptions().list();
            services = new ArrayList<>(subs.size());

            for (Subscription s : subs) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("Subscription: id=%s name=%s state=%s", s.subscriptionId(), s.displayName(), s.state()));
                }

                // Deleted and disabled subscriptions get neither a manager nor a name entry.
                if (s.state() == SubscriptionState.DELETED || s.state() == SubscriptionState.DISABLED) {
                    continue;
                }

                subscriptionMap.put(s.subscriptionId(), s.displayName());
                services.add(azureBuilder.withSubscription(s.subscriptionId()));
            }

            // The fallback manager is not put in subscriptionMap, so records from it carry a null
            // subscription name.
            if (services.isEmpty()) {
                log.info("Subscriptions empty, init with default");
                services.add(azureBuilder.withDefaultSubscription());
            }

        } catch (Exception e) {
            log.warn("Configuration exception", e);
            throw new AgentConfigurationException(LogLevel.ERROR, "Azure configuration error: " + e);
        }

        log.info("Init with " + services.size() + " subscriptions");

        // At least 8 core threads, or one per subscription when there are more. For example, 3
        // subscriptions give 8 and 20 give 20. The SynchronousQueue with an unbounded maximum
        // hands each task its own thread instead of queuing it, and extra idle threads end after
        // 60 minutes.
        int size = Math.max(8, services.size());
        clientPool = new ThreadPoolExecutor(size, Integer.MAX_VALUE, 60L, TimeUnit.MINUTES, new SynchronousQueue<>());

        // Fixed pool of builder.concurrency threads with an unbounded queue, shared by all storage
        // consumers. build() raises concurrency to at least 1.
        storageExecutor = new ThreadPoolExecutor(builder.concurrency, builder.concurrency,
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        storageConsumers = new ArrayList<>(builder.storageConfigs.size());
        // One builder is reused and only the storage config changes per loop, so every consumer
        // shares the credentials, executor, exporter and log service.
        StorageConsumer.Builder storageBld = StorageConsumer.newBuilder();
        storageBld.setCredentials(azureBuilder.getCredentials());
        storageBld.setExpIpAware(new ExporterIpProvider(context));
        storageBld.setExecutor(storageExecutor);
        storageBld.setExporter(builder.exporter);
        storageBld.setLogService(logService);

        for (StorageAccountConfig conf : builder.storageConfigs) {
            storageBld.setStorageConfig(conf);
            storageConsumers.add(storageBld.build());
        }
    }

    /**
     * A consumer whose start throws is logged and skipped. The flag is still set, so a later call
     * does not retry it.
     */
    public synchronized void scheduleStorageConsumers() {
        if (consumersScheduled) {
            return;
        }

        for (StorageConsumer sc : storageConsumers) {
            try {
                sc.start();
            } catch (Exception e) {
                log.warn(sc.getId() + ": storageConsumer schedule failed", e);
                logService.warn(500, "azure.schedule.failed", sc.getAccountName(), e);
            }
        }

        consumersScheduled = true;
    }

    public int getStorageConsumersSize() {
        return storageConsumers.size();
    }

    /**
     * Brings services and subscriptionMap in line with the current listing and holds the services
     * lock, so no parallel sweep runs meanwhile. Failures are reported to the log service and
     * rethrown to the caller.
     */
    public void syncSubscriptions() {
        try {
            synchronized (services) {
                Set<String> subscriptions = new HashSet<>();

                for (Subscription s : azureBuilder.subscriptions().list()) {
                    subscriptions.add(s.subscriptionId());

                    if (s.state() == SubscriptionState.DELETED || s.state() == SubscriptionState.DISABLED) {
                        // remove returns non-null only for a known subscription, so its manager is
                        // dropped and logged only once.
                        if (null != subscriptionMap.remove(s.subscriptionId())) {
                            if (log.isInfoEnabled()) {
                                log.info(String.format("Delete subscription: id=%s name=%s state=%s", s.subscriptionId(), s.displayName(), s.state()));
                            }
                            services.removeIf(svc -> svc.subscriptionId().equals(s.subscriptionId()));
                        }
                    } else {
                        // put returns null only for an unknown id. A known subscription keeps its
                        // manager and only its display name is refreshed.
                        if (null == subscriptionMap.put(s.subscriptionId(), s.displayName())) {
                            if (log.isInfoEnabled()) {
                                log.info(String.format("New subscription: id=%s name=%s state=%s", s.subscriptionId(), s.displayName(), s.state()));
                            }
                            services.add(azureBuilder.withSubscription(s.subscriptionId()));
                        }
                    }
                }

                // Drops subscriptions that are missing from the listing altogether, which the loop
                // above never visits.
                services.removeIf(a -> !subscriptions.contains(a.subscriptionId()));
                subscriptionMap.entrySet().removeIf(e -> {
                    if (!subscriptions.contains(e.getKey())) {
                        if (log.isInfoEnabled()) {
                            log.info(String.format("Delete subscription: id=%s name=%s", e.getKey(), e.getValue()));
                        }
                        return true;
                    }
                    return false;
                });
            }
        } catch (Exception e) {
            log.warn("Subscriptions sync failed: " + e);
            logService.warn(500, "azure.subscription.list.failed", e);
            throw e;
        }
    }

    /**
     * A failing subscription is logged and skipped, so networks from the other subscriptions are
     * still stored. A network seen before keeps its exporter address, and a new one takes it from
     * its first address space.
     */
    public void syncNetworks(boolean syncRoutes) {
        vnetVersion++;
        // These locals shadow the fields. The parallel subscription tasks share them, and
        // processVnetPeerings appends to them under each list's lock.
        List<VNetRoute> routes;
        List<VNetRouteIPv6> routesIPv6;

        if (syncRoutes) {
            routes = new ArrayList<>();
            routesIPv6 = new ArrayList<>();
        } else {
            // Without route sync the published lists are cleared, so both route getters return
            // null.
            routes = null;
            routesIPv6 = null;
            this.routes = null;
            this.routesIPv6 = null;
        }

        forEachSubscription(azure -> {
            try {
                for (Network net : azure.networks().list()) {
                    VNet vnet = new VNet(net.id(), net.name(), net.regionName(), net.resourceGroupName(), azure.subscriptionId());
                    VNet old = context.getNetworkById(vnet.getId());

                    if (old == null) {
                        // The exporter IPv4 comes from the first address space via cidrGetIP, and
                        // stays -1 when there is no address space or the CIDR does not parse.
                        List<String> cidrs = net.addressSpaces();
                        int expIp = -1;
                        if (CollectionUtils.isNotEmpty(cidrs)) {
                            Integer firstIp = InetAddressUtils.cidrGetIP(cidrs.get(0));
                            if (firstIp != null) {
                                expIp = firstIp;
                            }
                        }

                        vnet.setExporterIPv4(expIp);

                        if (log.isDebugEnabled()) {
                            log.debug(azure.subscriptionId() + ": vnet id=" + vnet.getId() + " hash=" + Long.toUnsignedString(vnet.getHash()) + " cidrs=" + cidrs);
                            if (log.isTraceEnabled()) {
                                net.subnets().forEach((k, subnet) -> log.trace(azure.subscriptionId() + ": subnet name=" + subnet.name() + " cidr=" +
                                        subnet.addressPrefix() + " nsg=" + subnet.networkSecurityGroupId()));
                            }
                        }
                    } else {
                        // A known network keeps the exporter IPv4 assigned when it was first seen,
                        // so its exporter address does not change when its address spaces do.
                        vnet.setExporterIPv4(old.getExporterIPv4());
                    }

                    vnet.setVersion(vnetVersion);
                    context.putNetwork(vnet);
                    log.debug(vnet);

                    if (syncRoutes) {
                        processVnetPeerings(azure, net, routes, routesIPv6);
                    }
                }
            } catch (Exception e) {
                log.warn(azure.subscriptionId() + ": networks sync failed", e);
                logService.warn(500, "azure.vnet.sync.failed", e);
            }
        });

        // Hashes and sorting wait until every subscription has stored its networks, so a peer
        // network from another subscription can be found in the context.
        if (syncRoutes) {
            setRoutes(routes, routesIPv6);
        }

        // Runs after all subscription tasks end. A subscription whose listing failed stamped none
        // of its networks with this pass's version.
        context.removeNetworks(vnetVersion);
    }

    /**
     * Collects routes from the connected peerings of one network. Each remote CIDR becomes an IPv4
     * or IPv6 range, and CIDRs that do not parse are dropped.
     */
    private void processVnetPeerings(AzureManager azure, Network net, List<VNetRoute> routes, List<VNetRouteIPv6> routesIPv6) {
        List<VNetRoute> vnetRoutes = new ArrayList<>();
        List<VNetRouteIPv6> vnetRoutesIPv6 = new ArrayList<>();

        for (NetworkPeering p : net.peerings().list()) {
            if (p.state() == VirtualNetworkPeeringState.DISCONNECTED) {
                continue;
            }

            // Checked only when assertions are enabled with -ea.
            assert p.networkId().equalsIgnoreCase(net.id());

            for (String cidr : p.remoteAddressSpaces()) {
                if (cidr.indexOf(':') < 0) {
                    IP4Range range = InetAddressUtils.cidrToRange(cidr);
                    if (range != null) {
                        vnetRoutes.add(new VNetRoute(p.networkId(), p.remoteNetworkId(), range));
                    }
                } else {
                    IP6Range range = InetAddressUtils.cidr6ToRange(cidr);
                    if (range != null) {
                        vnetRoutesIPv6.add(new VNetRouteIPv6(p.networkId(), p.remoteNetworkId(), range));
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug(azure.subscriptionId() + ": peering vnet_id=" + p.networkId() + " remote_vnet_id=" + p.remoteNetworkId());
            }
        }

        if (vnetRoutes.size() > 0) {
            // The disjoint step covers only this network's peerings, so routes from different
            // local networks are never merged with each other.
            vnetRoutes = AzureAgentUtils.disjointRoutes(vnetRoutes);

            // Locked because tasks for several subscriptions append to the same list at once.
            synchronized (routes) {
                routes.addAll(vnetRoutes);
            }
        }

        if (vnetRoutesIPv6.size() > 0) {
            vnetRoutesIPv6 = AzureAgentUtils.disjointRoutesIPv6(vnetRoutesIPv6);

            synchronized (routesIPv6) {
                routesIPv6.addAll(vnetRoutesIPv6);
            }
        }
    }

    private void setRoutes(List<VNetRoute> routes, List<VNetRouteIPv6> routesIPv6) {
        setRouteHashes(routes);
        setRouteHashes(routesIPv6);

        routes.sort((r1, r2) -> {
            int cmp = Long.compareUnsigned(r1.getNetworkHash(), r2.getNetworkHash());
            if (cmp != 0) {
                return cmp;
            }
            //network hashes are equal
            return Integer.compareUnsigned(r1.getRange().getLow(), r2.getRange().getLow());
        });

        routesIPv6.sort((r1, r2) -> {
            int cmp = Long.compareUnsigned(r1.getNetworkHash(), r2.getNetworkHash());
            if (cmp != 0) {
                return cmp;
            }
            //network hashes are equal
            return r1.getRange().getLow().compareTo(r2.getRange().getLow());
        });

        if (log.isTraceEnabled()) {
            for (VNetRoute r : routes) {
                log.trace(r);
            }
            for (VNetRouteIPv6 r : routesIPv6) {
                log.trace(r);
            }
        }

        // The fields are assigned only once hashing and sorting are complete.
        this.routes = routes;
        this.routesIPv6 = routesIPv6;
    }

    /**
     * Uses the stored network's hash when the context knows the id. Otherwise it hashes the raw
     * resource id, so peers outside the visible subscriptions still get a value.
     */
    private void setRouteHashes(List<? extends Route<?>> routes) {
        for (Route<?> r : routes) {
            VNet src = context.getNetworkById(r.getNetworkId());
            VNet dst = context.getNetworkById(r.getRemoteNetworkId());

            r.setNetworkHash(src != null ? src.getHash() : AzureAgentUtils.getResourceHash(r.getNetworkId()));
            r.setRemoteNetworkHash(dst != null ? dst.getHash() : AzureAgentUtils.getResourceHash(r.getRemoteNetworkId()));
        }
    }

    /**
     * Keys are lower-cased NSG ids. Parallel tasks write through the synchronized wrapper, and the
     * plain map is returned because parallelForEach has waited for all tasks.
     */
    private Map<String, Nsg> syncNsgs() {
        Map<String, Nsg> nsgMap = new HashMap<>();
        Map<String, Nsg> syncNsgMap = Collections.synchronizedMap(nsgMap);

        forEachSubscription(azure -> {
            try {
                for (NetworkSecurityGroup nsg : azure.networkSecurityGroups().list()) {
                    Nsg entity = new Nsg();
                    entity.setId(nsg.id().toLowerCase());
                    entity.setName(nsg.name());
                    entity.setRegion(nsg.regionName());
                    entity.setResourceGroupName(nsg.resourceGroupName());
                    syncNsgMap.put(entity.getId(), entity);

                    if (log.isDebugEnabled()) log.debug(azure.subscriptionId() + ": " + entity);
                    if (log.isTraceEnabled()) log.trace(azure.subscriptionId() + ": nsg ifs=" + nsg.networkInterfaceIds());
                }
            } catch (Exception e) {
                log.warn(azure.subscriptionId() + ": nsg sync failed", e);
                logService.warn(500, "azure.nsg.sync.failed", e);
            }
        });

        return nsgMap;
    }

    /**
     * Keyed by lower-cased resource id so getAzureVM can match an interface's VM id, which it
     * lower-cases too. A VM counts as running when it is RUNNING or STARTING.
     */
    private Map<String, AzureVM> syncVMs() {
        Map<String, AzureVM> vmMap = new HashMap<>();
        Map<String, AzureVM> syncVmMap = Collections.synchronizedMap(vmMap);

        forEachSubscription(azure -> {
            try {
                for (VirtualMachine vm : azure.virtualMachines().list()) {
                    boolean isRunning = vm.powerState() == PowerState.RUNNING ||
                            vm.powerState() == PowerState.STARTING;

                    AzureVM azureVM = new AzureVM(vm.vmId(), vm.computerName(), vm.regionName(), isRunning);
                    syncVmMap.put(vm.id().toLowerCase(), azureVM);

                    if (log.isDebugEnabled()) log.debug(azure.subscriptionId() + ": " + azureVM);
                }
            } catch (Exception e) {
                log.warn(azure.subscriptionId() + ": VMs sync failed", e);
                logService.warn(500, "azure.vm.sync.failed", e);
            }
        });

        // Also thrown when every subscription's listing failed, since failures there are only
        // logged.
        if (vmMap.isEmpty()) {
            throw new NfiException("Virtual Machines empty");
        }

        return vmMap;
    }

    /**
     * Needs a non-empty VM map, or syncVMs throws first. It emits one record per IP configuration
     * of every interface. Each configuration whose network is found in the context raises that
     * network's interface count.
     */
    public List<WLRecord> syncInterfaces() {
        Map<String, AzureVM> vmMap = syncVMs();
        List<WLRecord> records = new ArrayList<>();
        List<WLRecord> syncRecords = Collections.synchronizedList(records);


        forEachSubscription(azure -> {
            try {
                for (NetworkInterface netIf : azure.networkInterfaces().list()) {
                    AzureVM vm = getAzureVM(netIf, vmMap);
                    String nsgName = AzureAgentUtils.getResourceName(netIf.networkSecurityGroupId());

                    netIf.ipConfigurations().forEach((name, ipConf) -> {
                        // The second argument is true for any version other than IPv6, including
                        // null.
                        WLRecord rec = new WLRecord(ipConf.privateIPAddress(), ipConf.privateIPAddressVersion() != IPVersion.IPV6);
                        rec.setVmName(vm.getName());
                        rec.setSubscriptionId(azure.subscriptionId());
                        rec.setSubscriptionName(subscriptionMap.get(azure.subscriptionId()));
                        rec.setResourceGroupName(netIf.resourceGroupName());
                        rec.setNsgName(nsgName);

                        // The network id is lower-cased for the context lookup. A null id leaves
                        // vnet null and takes the fallback branch.
                        VNet vnet = ipConf.networkId() != null ? context.getNetworkById(ipConf.networkId().toLowerCase()) : null;
                        if (vnet != null) {
                            rec.setVnetHash(vnet.getHash());
                            rec.setVnetName(vnet.getName());
                            vnet.incrementIfCount();
                        } else {
                            // An unknown network still gets a hash and name from its resource id,
                            // and a warning is logged.
                            rec.setVnetHash(AzureAgentUtils.getResourceHash(ipConf.networkId()));
                            rec.setVnetName(AzureAgentUtils.getResourceName(ipConf.networkId()));
                            log.warn(vm.getId() + " " + ipConf.privateIPAddress() + ": vnet not found: " + ipConf.networkId());
                        }

                        rec.setSubnetName(ipConf.subnetName());
                        rec.setRegion(netIf.regionName());
                        rec.setActive(vm.isRunning());
                        syncRecords.add(rec);

                        // Only the primary configuration of an interface with a known network and
                        // MAC maps that MAC to the network. The MAC is stored upper-cased.
                        if (ipConf.isPrimary() && vnet != null && netIf.macAddress() != null) {
                            String mac = AzureAgentUtils.formatMacAddress(netIf.macAddress());

                            if (log.isTraceEnabled()) {
                                log.trace(azure.subscriptionId() + ": mac=" + mac + " vnet_hash=" + vnet.getHash());
                            }

                            context.putMacNetworkPair(mac.toUpperCase(), vnet);
                        }
                    });
                }
            } catch (Exception e) {
                log.warn(azure.subscriptionId() + ": Network Interfaces sync failed", e);
                logService.warn(500, "azure.if.sync.failed", e);
            }
        });

        // The check uses the plain list, but the synchronized wrapper is what gets returned.
        if (records.isEmpty()) {
            throw new NfiException("Virtual Machines list is empty");
        }

        return syncRecords;
    }

    /**
     * An interface without a VM, or whose VM is not in the map, gets a placeholder built from the
     * interface id and name. The placeholder is not running, so its records are inactive.
     */
    private static AzureVM getAzureVM(NetworkInterface netIf, Map<String, AzureVM> vmMap) {
        AzureVM vm = null;

        if (netIf.virtualMachineId() != null) {
            vm = vmMap.get(netIf.virtualMachineId().toLowerCase());
            if (vm == null) {
                log.warn("VM not found: " + netIf.virtualMachineId());
            }
        }

        if (vm == null) {
            vm = new AzureVM(netIf.id(), netIf.name(), netIf.regionName(), false);
        }
        return vm;
    }

    /**
     * Null unless the last syncNetworks pass ran with route sync and no cleanRoutes followed.
     */
    public List<VNetRoute> getNetworkRoutes() {
        return routes;
    }

    public List<VNetRouteIPv6> getNetworkRoutesIPv6() {
        return routesIPv6;
    }

    public void cleanRoutes() {
        this.routes = null;
        this.routesIPv6 = null;
    }

    @Override
    public void close() {
        // Order: set the flag, interrupt the client pool, stop each consumer, then stop the
        // storage executor and wait up to 10 seconds before printing consumer stats.
        closed.set(true);

        clientPool.shutdownNow();

        for (StorageConsumer sc : storageConsumers) {
            try {
                // A consumer that fails to stop is logged and the rest are still stopped.
                sc.stop();
            } catch (Exception e) {
                log.warn(sc.getId() + ": StorageConsumer stop failed", e);
            }
        }

        storageExecutor.shutdownNow();

        try {
            boolean terminated = storageExecutor.awaitTermination(10, TimeUnit.SECONDS);
            if (!terminated) {
                log.warn("Storage executor termination timeout");
            }
        } catch (InterruptedException e) {
            log.warn("Storage executor termination interrupted");
        }

        for (StorageConsumer sc : storageConsumers) {
            sc.printStat();
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Holds the services lock for the whole parallel run, so syncSubscriptions cannot change the
     * list mid-sweep, and concurrent sweeps run one after another.
     */
    private void forEachSubscription(Consumer<AzureManager> action) {
        synchronized (services) {
            parallelForEach(services, action);
        }
    }

    /**
     * A single element runs on the caller's thread, so its exception propagates unchanged. An
     * empty collection gives a zero latch and returns at once. Otherwise each element runs on
     * clientPool and the latch waits for all of them.
     */
    private <E> void parallelForEach(Collection<E> col, Consumer<? super E> action) {
        if (col.size() == 1) {
            action.accept(col.iterator().next());
            return;
        }

        final CountDownLatch doneSignal = new CountDownLatch(col.size());
        final AtomicReference<Throwable> excRef = new AtomicReference<>();

        for (E e : col) {
            clientPool.execute(() -> {
                try {
                    action.accept(e);
                } catch (Throwable t) {
                    // Only the first throwable is kept for rethrowing; later ones are just logged.
                    excRef.compareAndSet(null, t);
                    log.warn(t);
                } finally {
                    doneSignal.countDown();
                }
            });
        }

        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            log.warn("forEach interrupted");
            // Restores the interrupt flag before turning the interruption into an NfiException.
            Thread.currentThread().interrupt();
            throw new NfiException("forEach interrupted", e);
        }

        if (excRef.get() != null) {
            // The message is the AtomicReference's string form, which is that of the throwable it
            // holds.
            throw new NfiException(excRef.toString(), excRef.get());
        }
    }


    /////////////////////////
    // Builder
    /////////////////////////
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects settings for AzureClient. Only build() validates them.
     */
    public static class Builder {
        private String subscriptionID;
        private String tenantID;
        private String applicationID;
        private char[] secretKey;
        private AzureTokenCredentials credentials;
        private List<StorageAccountConfig> storageConfigs;
        private int concurrency;
        private IpfixExporterWrapper exporter;
        private ILogService logService;
        private AzureContext context;


        public void setSubscriptionID(String subscriptionID) {
            this.subscriptionID = subscriptionID;
        }

        public void setTenantID(String tenantID) {
            this.tenantID = tenantID;
        }

        public void setApplicationID(String applicationID) {
            this.applicationID = applicationID;
        }

        public void setSecretKey(char[] secretKey) {
            this.secretKey = secretKey;
        }

        public void setStorageConfigs(List<StorageAccountConfig> storageConfigs) {
            this.storageConfigs = storageConfigs;
        }

        public void setConcurrency(int concurrency) {
            this.concurrency = concurrency;
        }

        public void setExporter(IpfixExporterWrapper exporter) {
            this.exporter = exporter;
        }

        public void setLogService(ILogService logService) {
            this.logService = logService;
        }

        public void setContext(AzureContext context) {
            this.context = context;
        }

        /**
         * Uses service principal credentials when subscription, tenant, application and secret are
         * all set, and managed identity otherwise. Exporter, log service and context are required;
         * storageConfigs is not checked here, but the constructor iterates it.
         */
        public AzureClient build() {
            if (StringUtils.isNotEmpty(subscriptionID) &&
                StringUtils.isNotEmpty(tenantID) &&
                StringUtils.isNotEmpty(applicationID) &&
                secretKey != null) {

                credentials = new ApplicationTokenCredentials(
                        applicationID,
                        tenantID,
                        new String(secretKey),

                        getEnvironment())

                        .withDefaultSubscriptionId(subscriptionID);

            } else {
                credentials = new MSICredentials(getEnvironment());
            }

            if (concurrency <= 0) {
                concurrency = 1;
            }

            if (exporter != null && logService != null && context != null) {
                return new AzureClient(this);
            }

            throw new IllegalArgumentException("Some required properties aren't provided");
        }

        /**
         * Returns the public cloud environment when the file is missing, unreadable or fails to
         * load.
         */
        private AzureEnvironment getEnvironment() {
            Path p = Path.of(AZURE_PROPERTIES);
            if (Files.isRegularFile(p) && Files.isReadable(p)) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Using custom azure environment from the file " + AZURE_PROPERTIES);
                    }

                    Properties props = new Properties();
                    try (InputStream input = Files.newInputStream(p)) {
                        // load a properties file
                        props.load(input);
                    }

                    // Starts from a copy of the public cloud endpoints, so overrides never change
                    // the shared AzureEnvironment.AZURE instance.
                    AzureEnvironment environment = new AzureEnvironment(new HashMap<>(AzureEnvironment.AZURE.endpoints()));

                    // Removing the "key" entry keeps a secret from being copied into the endpoint
                    // map below.
                    if (props.remove("key") != null) {
                        log.warn(AZURE_PROPERTIES + " file contains application (client) secret key. Please remove it from the file.");
                    }

                    addEnv(environment, props, AzureEnvironment.Endpoint.MANAGEMENT, "managementURI");
                    addEnv(environment, props, AzureEnvironment.Endpoint.ACTIVE_DIRECTORY, "authURL");
                    addEnv(environment, props, AzureEnvironment.Endpoint.RESOURCE_MANAGER, "baseURL");
                    addEnv(environment, props, AzureEnvironment.Endpoint.GRAPH, "graphURL");
                    if (props.containsKey("storageEndpointSuffix")) {
                        log.info("storageEndpointSuffix=" + props.get("storageEndpointSuffix"));
                    }

                    // Copies any entries left over, such as storageEndpointSuffix, into the
                    // endpoints under their own property names.
                    props.forEach((k,v) -> environment.endpoints().put(k.toString(), v.toString()));

                    return environment;

                } catch (IOException e) {
                    log.warn(AZURE_PROPERTIES + " read failed", e);
                    logService.warn(500, "conf/azure.properties read failed: " + e);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(AZURE_PROPERTIES + " is not found");
                }
            }

            return AzureEnvironment.AZURE;
        }

        /**
         * Removes the property so the bulk copy does not add it again under its property name. An
         * empty value keeps the default endpoint.
         */
        private void addEnv(AzureEnvironment environment, Properties props, AzureEnvironment.Endpoint endpoint, String propName) {
            Object val = props.remove(propName);
            if (val != null) {
                String strVal = val.toString();
                if (StringUtils.isNotEmpty(strVal)) {
                    environment.endpoints().put(endpoint.identifier(), strVal);
                    log.info(propName + "=" + strVal);
                }
            }
        }
    }

}
