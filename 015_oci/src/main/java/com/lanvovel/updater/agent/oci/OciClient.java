/*
 * Discovers Oracle Cloud Infrastructure network data for one or more tenancies and keeps a shared
 * context up to date with it. The constructor gathers authentication providers: an
 * instance-principal one when the host allows it, plus one per configured key. sync() then reads
 * regions, compartments and tenancy names, rebuilds one client set per tenancy, region and
 * compartment, and refreshes VCNs, streams and subnets in that order. getWatchListRecords() and
 * getRoutes() reuse those client sets to list IP addresses and peering routes, fanning work out on
 * a shared thread pool. The authProviders list doubles as the lock that keeps sync, client
 * rebuilds and the listing calls from overlapping, and close() sets a flag that the loops check so
 * pending work stops early.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.oci.entity.KeyAuthentication;
import com.lanvovel.updater.agent.oci.entity.OciCompartment;
import com.lanvovel.updater.agent.oci.entity.OciRegion;
import com.lanvovel.updater.agent.oci.entity.OciStream;
import com.lanvovel.updater.agent.oci.entity.OciSubnet;
import com.lanvovel.updater.agent.oci.entity.OciTenancy;
import com.lanvovel.updater.agent.oci.entity.OciVcn;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.lanvovel.updater.agent.oci.entity.WLRecord;
import com.lanvovel.updater.agent.oci.stream.MultiStreamSubscriber;
import com.oracle.bmc.Region;
import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimplePrivateKeySupplier;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Drg;
import com.oracle.bmc.core.model.DrgRouteTable;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.Ipv6;
import com.oracle.bmc.core.model.PrivateIp;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.core.model.Vcn;
import com.oracle.bmc.core.model.VnicAttachment;
import com.oracle.bmc.core.requests.ListDrgAttachmentsRequest;
import com.oracle.bmc.core.requests.ListDrgRouteRulesRequest;
import com.oracle.bmc.core.requests.ListDrgRouteTablesRequest;
import com.oracle.bmc.core.requests.ListDrgsRequest;
import com.oracle.bmc.core.requests.ListInstancesRequest;
import com.oracle.bmc.core.requests.ListIpv6sRequest;
import com.oracle.bmc.core.requests.ListLocalPeeringGatewaysRequest;
import com.oracle.bmc.core.requests.ListPrivateIpsRequest;
import com.oracle.bmc.core.requests.ListPublicIpsRequest;
import com.oracle.bmc.core.requests.ListRemotePeeringConnectionsRequest;
import com.oracle.bmc.core.requests.ListRouteTablesRequest;
import com.oracle.bmc.core.requests.ListSubnetsRequest;
import com.oracle.bmc.core.requests.ListVcnsRequest;
import com.oracle.bmc.core.requests.ListVnicAttachmentsRequest;
import com.oracle.bmc.http.ClientConfigurator;
import com.oracle.bmc.http.client.StandardClientProperties;
import com.oracle.bmc.http.client.jersey3.ApacheClientProperties;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.identity.IdentityClient;
import com.oracle.bmc.identity.model.Compartment;
import com.oracle.bmc.identity.model.RegionSubscription;
import com.oracle.bmc.identity.model.Tenancy;
import com.oracle.bmc.identity.requests.GetTenancyRequest;
import com.oracle.bmc.identity.requests.ListCompartmentsRequest;
import com.oracle.bmc.identity.requests.ListRegionSubscriptionsRequest;
import com.oracle.bmc.retrier.DefaultRetryCondition;
import com.oracle.bmc.retrier.Retriers;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.streaming.StreamAdminClient;
import com.oracle.bmc.streaming.model.StreamSummary;
import com.oracle.bmc.streaming.requests.ListStreamsRequest;
import com.oracle.bmc.waiter.ExponentialBackoffDelayStrategy;
import com.oracle.bmc.waiter.MaxAttemptsTerminationStrategy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * OCI subnetworks get and sync.
 */
public class OciClient implements AutoCloseable {
    private static final Log log = LogFactory.getLog(OciClient.class);

    /**
     * Optional endpoint (e.g. http://127.0.0.1:18495) for the identity, network, compute and stream
     * admin clients, in place of the region's; unset keeps the region's endpoints.
     */
    private static final String ENDPOINT = System.getProperty("ociEndpoint");

    /**
     * Set once the instance-principal probe has run, whether or not it found a provider; volatile
     * so the unlocked first check in getInstanceAuthProvider sees the write made under the lock.
     */
    private static volatile boolean instanceChecked = false;
    /**
     * Process-wide result of that probe, shared by every OciClient in the JVM; stays null when no
     * instance provider could be built. Its monitor is the lock for the probe.
     */
    private static final AtomicReference<AuthenticationProvider> instanceAuthProvider = new AtomicReference<>();

    /**
     * Every provider this client works with, the instance one first when present; the list is not
     * changed after construction, and its monitor serializes sync, client rebuilds, watch-list and
     * route calls.
     */
    private final List<AuthenticationProvider> authProviders;
    /**
     * Immutable lookup from tenancy OCID to provider, used to hand each enabled stream the
     * credentials of the tenancy it belongs to.
     */
    private final Map<String, AuthenticationProvider> tenancyAuthProviders;
    /**
     * Runs the tasks of parallelForEach; shut down only by close().
     */
    private final ExecutorService clientPool;
    private final OciContext context;
    private final ILogService logService;
    /**
     * Given to every SDK client builder in this class as its executor service.
     */
    private final ExecutorService rejectExecService = new RejectAllExecutorService();
    /**
     * One entry per tenancy, region and compartment; entries of the same provider and region hold
     * the same three SDK client objects. Read and changed only under the authProviders monitor.
     */
    private final List<ClientSet> clients = new ArrayList<>();
    /**
     * Running subscriber group, or null when none was started or it has been closed.
     */
    private MultiStreamSubscriber streamSubscribers;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final String streamGroupCursorName;
    private final int streamConcurrency;
    private final int flowLogsConcurrency;
    private final int streamMessagesPerRequest;
    private final IpfixExporterWrapper exporter;
    /**
     * Pass counter raised at the end of each init(); every VCN, stream and subnet built in the
     * following sync pass is stamped with it, and the same value is passed to the context's remove
     * calls for each compartment and region.
     */
    private volatile int version;

    /**
     * Probes once per process for instance-principal credentials, using double-checked locking so
     * later calls return the cached outcome without locking. The first call also installs the
     * SDK-wide default retry setup of at most three attempts with exponential backoff. The retries
     * argument matters only on that first call; the constructor asks for 5 when no key
     * authentication is configured and 3 otherwise.
     */
    private static AuthenticationProvider getInstanceAuthProvider(int retries) {
        if (instanceChecked)
            return instanceAuthProvider.get();
        synchronized (instanceAuthProvider) {
            if (instanceChecked)
                return instanceAuthProvider.get();

            log.info("Set default retry configuration");
            // Done inside the lock and guarded by instanceChecked, so the global retry default is
            // installed only once per process.
            Retriers.setDefaultRetryConfiguration(RetryConfiguration.builder()
                    .terminationStrategy(new MaxAttemptsTerminationStrategy(3))
                    .delayStrategy(new ExponentialBackoffDelayStrategy(RetryConfiguration.DEFAULT_MAX_WAIT_TIME))
                    .retryCondition(new DefaultRetryCondition())
                    .build());

            try {
                log.info("Trying Instance authentication provider...");
                // Endpoint detection is tried retries times with a 5000 ms timeout per try; on a
                // host where the build fails, the exception is only logged and the provider stays
                // null.
                InstancePrincipalsAuthenticationDetailsProvider.InstancePrincipalsAuthenticationDetailsProviderBuilder authBld =
                        InstancePrincipalsAuthenticationDetailsProvider.builder()
                                .detectEndpointRetries(retries)
                                .timeoutForEachRetry(5000);
                InstancePrincipalsAuthenticationDetailsProvider instProvider = authBld.build();
                // The tenancy OCID is read from the builder after build() rather than from the
                // provider, which is why the builder is kept in its own variable.
                instanceAuthProvider.set(new AuthenticationProvider(instProvider, instProvider.getRegion(), authBld.getTenancyId()));
            } catch (Exception e) {
                log.info("InstancePrincipalsAuthenticationDetailsProvider build failed: " + e);
            }
            // Marked as checked even after a failure, so a host without instance credentials is
            // probed only once per process.
            instanceChecked = true;
        }
        return instanceAuthProvider.get();
    }

    /**
     * Aims the client at the endpoint setting, when there is one, in place of its region's.
     */
    private static <C extends BaseSyncClient> C atEndpoint(C client) {
        if (ENDPOINT != null) {
            client.setEndpoint(ENDPOINT);
        }
        return client;
    }

    /**
     * Builds the provider list: the cached instance-principal provider first, then one key-based
     * provider per KeyAuthentication in list order. A tenancy OCID may appear only once across all
     * of them, so a key for the instance's own tenancy, or two keys for one tenancy, raise
     * IllegalArgumentException. With no provider at all it throws AgentConfigurationException. The
     * thread pool is created last, only once those checks have passed.
     */
    private OciClient(Builder bld) {
        context = bld.context;
        logService = bld.logService;
        streamGroupCursorName = bld.streamGroupCursorName;
        streamConcurrency = bld.streamConcurrency;
        flowLogsConcurrency = bld.flowLogsConcurrency;
        streamMessagesPerRequest = bld.streamMessagesPerRequest;
        exporter  = bld.exporter;

        authProviders = new ArrayList<>(bld.authenticationList.size() + 1);
        Map<String, AuthenticationProvider> tenancyAuthProviders = new HashMap<>();
        Set<String> tenancyIds = new HashSet<>();

        AuthenticationProvider auth = getInstanceAuthProvider(bld.authenticationList.isEmpty() ? 5 : 3);
        if (auth != null) {
            authProviders.add(auth);
            tenancyIds.add(auth.getTenancyId());
            log.info("OCI Compute Instance auth provider: " +  auth.defaultRegion + " " + OciAgentUtils.truncateOcid(auth.getTenancyId()));
        } else {
            log.info("Not an OCI Compute Instance");
        }

        for (KeyAuthentication ka: bld.authenticationList) {
            // Set.add returns false for a tenancy already seen, including the instance provider's
            // tenancy added above.
            if (!tenancyIds.add(ka.getTenancyId()))
                throw new IllegalArgumentException("Duplicate tenancy ID: ..." + OciAgentUtils.truncateOcid(ka.getTenancyId()));

            // A key without a default region falls back to Region.US_PHOENIX_1.
            Region region = StringUtils.isEmpty(ka.getDefaultRegion()) ?
                    Region.US_PHOENIX_1 : Region.fromRegionId(ka.getDefaultRegion());

            AbstractAuthenticationDetailsProvider authProvider = SimpleAuthenticationDetailsProvider.builder()
                    .tenantId(ka.getTenancyId())
                    .userId(ka.getUserId())
                    .fingerprint(ka.getFingerprint())
                    .privateKeySupplier(new SimplePrivateKeySupplier(ka.getPrivateKeyFile()))
                    .passphraseCharacters(ka.getPassPhrase())
                    .region(region)
                    .build();

            authProviders.add(new AuthenticationProvider(authProvider, ka, region));
            log.info("Init key-based auth provider " + ka);
        }

        for (AuthenticationProvider ap: authProviders) {
            // No entry is overwritten here, since the duplicate check above made every tenancy
            // OCID in the list unique.
            tenancyAuthProviders.put(ap.tenancyId, ap);
        }

        // Stored as an immutable copy, since scheduleStreamConsumers reads it without taking the
        // lock.
        this.tenancyAuthProviders = Map.copyOf(tenancyAuthProviders);


        if (authProviders.isEmpty())
            throw new AgentConfigurationException(LogLevel.WARNING, "empty authentication profiles");

        log.info("Init with " + authProviders.size() + " auth providers");

        // Core size is 8, or the provider count when that is larger: 3 providers give 8 core
        // threads, 12 give 12. A SynchronousQueue holds no tasks, so each submission is handed to
        // an idle thread or starts a new one. The unbounded maximum lets the pool grow past the
        // core size, and idle extra threads expire after 60 minutes.
        int size = Math.max(8, authProviders.size());
        clientPool = new ThreadPoolExecutor(size, Integer.MAX_VALUE,
                60L, TimeUnit.MINUTES, new SynchronousQueue<>());
    }

    /**
     * Sync OCI VCNs, streams and subnets
     */
    public void sync() {
        // The steps run under one lock in a fixed order. init() refreshes regions and compartments
        // and raises version. closeClients() must precede initClients(), which does nothing while
        // client sets exist. Subnets come after VCNs because a subnet without its own route table
        // borrows its VCN's default one from the context.
        synchronized (authProviders) {
            init();
            closeClients();
            initClients();
            syncVcn();
            syncStreamList();
            syncSubnetworks();
        }
    }

    /**
     * Refreshes regions, compartments and tenancy of every provider in parallel, each with a
     * short-lived IdentityClient closed by try-with-resources. The three helpers catch their own
     * errors and return fallbacks. A provider whose identity client cannot be built keeps the
     * values from its previous pass, or nulls on the first one, and initClients then skips it.
     * version is raised only after every provider is done.
     */
    private void init() {
        forEachAuthProvider( auth -> {
            try (IdentityClient client = atEndpoint(IdentityClient.builder()
                    .executorService(rejectExecService)
                    .clientConfigurator(b -> b.property(StandardClientProperties.CONNECT_TIMEOUT, Duration.ofSeconds(OciAgentUtils.CONNECTION_TIMEOUT_SEC)))
                    .region(auth.defaultRegion)
                    .build(auth.provider)))
            {
                auth.regions = listRegions(client, auth);
                auth.compartments = listCompartments(client, auth);
                auth.tenancy = getTenancy(client, auth);
                log.info(String.format("%s: tenancy=%s regions=%d compartments=%d",
                        auth.getName(), auth.tenancy, auth.regions.size(), auth.compartments.size()));
            } catch (Exception e) {
                log.warn(auth.getName() + ": IdentityClient build failed", e);
                logService.warn(500, "oci.init.failed", auth.getName(), auth.getTenancyIdShort(), e);
            }
        });
        version++;
    }

    /**
     * For each provider and region, creates one network, one stream admin and one compute client,
     * plus one ClientSet per compartment of that provider that uses those clients. It returns at
     * once when client sets already exist, so a rebuild needs closeClients() first. Providers
     * whose regions or compartments are still null, as after a failed first init(), get no client
     * sets.
     */
    public void initClients() {
        synchronized (authProviders) {
            if (!clients.isEmpty()) {
                log.debug("OCI clients already initialised");
                return;
            }
            for (AuthenticationProvider auth: authProviders) {
                if (auth.regions == null || auth.compartments == null)
                    continue;
                for (OciRegion region: auth.regions) {
                    // The HTTP connection pool is sized at five per compartment, because all
                    // compartments of the region use these clients: 4 compartments give 20
                    // connections in total and per route.
                    final int poolSize = auth.compartments.size()*5;
                    ClientConfigurator conf = bld -> {
                        final PoolingHttpClientConnectionManager m = new PoolingHttpClientConnectionManager();
                        m.setMaxTotal(poolSize);
                        m.setDefaultMaxPerRoute(poolSize);
                        bld.property(ApacheClientProperties.CONNECTION_MANAGER, m);
                        bld.property(StandardClientProperties.CONNECT_TIMEOUT, Duration.ofSeconds(OciAgentUtils.CONNECTION_TIMEOUT_SEC));
                    };
                    VirtualNetworkClient vcnClient = atEndpoint(VirtualNetworkClient.builder()
                            .executorService(rejectExecService)
                            .clientConfigurator(conf)
                            .region(region.getId())
                            .isStreamWarningEnabled(false)
                            .build(auth.provider));
                    StreamAdminClient streamClient = atEndpoint(StreamAdminClient.builder()
                            .executorService(rejectExecService)
                            .clientConfigurator(conf)
                            .region(region.getId())
                            .build(auth.provider));
                    ComputeClient computeClient = atEndpoint(ComputeClient.builder()
                            .executorService(rejectExecService)
                            .clientConfigurator(conf)
                            .region(region.getId())
                            .build(auth.provider));

                    for (OciCompartment comp: auth.compartments) {
                        // init() assigns tenancy in the same pass that fills regions and
                        // compartments, so the ClientSet constructor can read auth.tenancy here.
                        clients.add(new ClientSet(auth, region, comp, vcnClient, computeClient, streamClient));
                    }
                }
            }
        }
    }

    /**
     * Closes the SDK clients of every client set and empties the list. It takes the authProviders
     * lock, so it waits for a running sync or listing call to finish.
     */
    public void closeClients() {
        synchronized (authProviders) {
            log.debug("Closing OCI clients " + clients.size());
            clients.forEach(ClientSet::close);
            clients.clear();
        }
    }

    /**
     * Counts the streams in the context whose enabled flag is set; no remote call is made.
     */
    public int getEnabledStreamsSize() {
        int active = 0;
        for (OciStream s: context.getAllStreams()) {
            if (s.isEnabled())
                active++;
        }
        return active;
    }

    /**
     * Replaces any running subscriber group with a new one that covers only the enabled streams in
     * the context, each paired with the provider of its tenancy. When no stream is enabled, no
     * group is started and streamSubscribers stays null. Returns the number of streams handed to
     * the builder.
     */
    public int scheduleStreamConsumers() {
        closeStreamSubscribers();
        MultiStreamSubscriber.Builder builder = MultiStreamSubscriber.builder().group(streamGroupCursorName)
                .streamConcurrency(streamConcurrency)
                .messagesPerRequest(streamMessagesPerRequest)
                .flowLogsConcurrency(flowLogsConcurrency)
                .receivedMessages(context.getReceivedMessages())
                .exporter(exporter)
                .expIpProvider(new ExporterIpProvider(context))
                .logService(logService);

        int active = 0;
        for (OciStream s: context.getAllStreams()) {
            if (s.isEnabled()) {
                builder.stream(s, tenancyAuthProviders.get(s.getTenancy().getId()));
                active++;
            }
        }
        if (active > 0) {
            streamSubscribers = builder.build();
            streamSubscribers.start();
        }
        return active;
    }

    /**
     * Lists the VCNs of every client set in parallel and stores them in the context, then scans
     * all stored VCNs for equal OCID hashes. Each compartment's list is built in full before
     * anything is stored. A failure part way through therefore stores nothing and skips
     * removeVcns, leaving that compartment's entries from earlier passes in place.
     */
    private void syncVcn() {
        forEachClientSet(clients -> {
            try {
                List<OciVcn> list = new ArrayList<>();
                for (Vcn v: clients.vnetClient.getPaginators().listVcnsRecordIterator(
                        ListVcnsRequest.builder()
                                .compartmentId(clients.getCompartmentId())
                                .build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + v);
                    }
                    // Display name when present, else the DNS label.
                    String name = StringUtils.isNotEmpty(v.getDisplayName()) ? v.getDisplayName() : v.getDnsLabel();
                    String cidr = StringUtils.join(v.getCidrBlocks(), ", ");
                    // IPv4 ranges from each CIDR, dropping any for which cidrToRange returns null;
                    // the list is null, not empty, when the VCN reports no CIDR blocks.
                    List<IP4Range> ip4Blocks = v.getCidrBlocks() != null ?
                            v.getCidrBlocks().stream().map(InetAddressUtils::cidrToRange).filter(Objects::nonNull)
                                    .collect(Collectors.toUnmodifiableList()) : null;
                    // Merges the VCN's public, private and BYOIP IPv6 blocks; null when all three
                    // are null.
                    Stream<String> ip6BlocksStream = getIpv6BlocksStream(v);
                    List<IP6Range> ip6Blocks = ip6BlocksStream != null ?
                            ip6BlocksStream.map(InetAddressUtils::cidr6ToRange).filter(Objects::nonNull)
                                    .collect(Collectors.toUnmodifiableList()) : null;
                    OciVcn vcn = new OciVcn(v.getId(), clients.getTenancy(), clients.getCompartment(), clients.getRegion(),
                            name, cidr, ip4Blocks, ip6Blocks, v.getDefaultRouteTableId(), version);
                    list.add(vcn);
                }
                list.forEach(context::putVcn);
                // Called only after every VCN of this compartment and region has been put with the
                // current version, which it receives.
                context.removeVcns(clients.getCompartmentId(), clients.getRegion(), version);

                if (log.isDebugEnabled()) {
                    log.debug(clients + ": VCNs total " +  list.size());
                }
            } catch (Exception e) {
                log.warn(clients + ": get VCNs failed", e);
                logService.warn(500, "oci.vcn.get.failed", clients, e);
            }
        });

        log.info("Total VCNs " + context.getVcnSize());
        // Maps each hash to the last VCN seen with it; put returns the previous holder, so three
        // VCNs sharing one hash log two collision warnings. The hash appears in hex in the log and
        // as an unsigned decimal in the log service message.
        Map<Long, OciVcn> vcnHashes = new HashMap<>();
        for (OciVcn vcn: context.getAllVcns()) {
            OciVcn prev = vcnHashes.put(vcn.getVcnIdHash(), vcn);
            if (prev != null) {
                log.warn(String.format("VCN OCID hash %x collision for %s and %s", vcn.getVcnIdHash(), vcn.getId(), prev.getId()));
                logService.warn(500, "oci.vcn.hash.collision",
                        Long.toUnsignedString(vcn.getVcnIdHash()), vcn.getName(), OciAgentUtils.truncateOcid(vcn.getId()),
                        prev.getName(), OciAgentUtils.truncateOcid(prev.getId()));
            }
        }
    }

    /**
     * Concatenates the three optional IPv6 CIDR lists in the order public, private, BYOIP,
     * skipping null ones; for example, only private and BYOIP present gives private blocks
     * followed by BYOIP blocks. Returns null when all are null, so the caller can tell missing
     * data from an empty list.
     */
    private static Stream<String> getIpv6BlocksStream(Vcn v) {
        Stream<String> ip6BlocksStream = null;
        if (v.getIpv6CidrBlocks() != null)
            ip6BlocksStream = v.getIpv6CidrBlocks().stream();
        if (v.getIpv6PrivateCidrBlocks() != null)
            ip6BlocksStream = ip6BlocksStream != null ?
                    Stream.concat(ip6BlocksStream, v.getIpv6PrivateCidrBlocks().stream()) :
                    v.getIpv6PrivateCidrBlocks().stream();
        if (v.getByoipv6CidrBlocks() != null)
            ip6BlocksStream = ip6BlocksStream != null ?
                    Stream.concat(ip6BlocksStream, v.getByoipv6CidrBlocks().stream()) :
                    v.getByoipv6CidrBlocks().stream();
        return ip6BlocksStream;
    }

    /**
     * Lists streams per client set in parallel and stores only those in the Creating, Active or
     * Updating state; streams in any other state get no entry in this pass. Like VCNs, a
     * compartment's streams are stored only after its full listing succeeds, and only then is
     * removeStreams called.
     */
    private void syncStreamList() {
        forEachClientSet(clients -> {
            try {
                List<OciStream> list = new ArrayList<>();
                for (StreamSummary sum: clients.streamClient.getPaginators().listStreamsRecordIterator(
                        ListStreamsRequest.builder()
                                .compartmentId(clients.getCompartmentId())
                                .build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + sum);
                    }
                    if (  sum.getLifecycleState() == StreamSummary.LifecycleState.Creating
                        || sum.getLifecycleState() == StreamSummary.LifecycleState.Active
                        || sum.getLifecycleState() == StreamSummary.LifecycleState.Updating)
                    {
                        OciStream s = context.getStreamById(sum.getId());
                        // The OciStream is built anew from the summary, so the enabled flag is
                        // copied from the context entry with the same OCID; it is false for a
                        // stream not seen before.
                        boolean enabled = s != null && s.isEnabled();
                        s = new OciStream(sum.getId(), clients.getTenancy(), clients.getCompartment(), clients.getRegion(),
                                sum.getName(),  sum.getMessagesEndpoint(), enabled, version);
                        list.add(s);
                    }
                }

                list.forEach(context::putStream);
                context.removeStreams(clients.getCompartmentId(), clients.getRegion(), version);

                if (log.isDebugEnabled()) {
                    log.debug(clients + ": Streams total " +  list.size());
                }
            } catch (Exception e) {
                log.warn(clients + ": get Streams summary failed", e);
                logService.warn(500, "oci.stream.get.failed", clients, e);
            }
        });

        log.info("Total streams " + context.getAllStreams().size());
    }

    /**
     * Lists subnets per client set in parallel and, unlike VCNs and streams, stores each one as
     * soon as it is built. A failure part way through therefore leaves the earlier subnets of that
     * compartment updated and skips removeSubnets. Afterwards, all stored subnets are checked for
     * equal OCID hashes in the same way as VCNs.
     */
    private void syncSubnetworks() {
        forEachClientSet(clients -> {
            try {
                int cnt = 0;
                for (Subnet s: clients.vnetClient.getPaginators().listSubnetsRecordIterator(
                        ListSubnetsRequest.builder()
                                .compartmentId(clients.getCompartmentId())
                                .build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + s);
                    }

                    String name = StringUtils.isNotEmpty(s.getDisplayName()) ? s.getDisplayName() : s.getDnsLabel();
                    // IPv4 address packed into an int; see getRouterAddress for the fallbacks.
                    int routerIp = getRouterAddress(s);
                    String routeTableId = s.getRouteTableId();
                    if (StringUtils.isEmpty(routeTableId)) {    // use default VCN route table
                        // Depends on syncVcn having run first in this pass; when the VCN is not in
                        // the context, the route table stays as the subnet reported it.
                        OciVcn vcn = context.getVcnById(s.getVcnId());
                        if (vcn != null)
                            routeTableId = vcn.getDefaultRouteTableId();
                    }

                    final OciSubnet subnet = OciSubnet.builder().id(s.getId())
                            .tenancy(clients.getTenancy())
                            .compartment(clients.getCompartment())
                            .region(clients.getRegion())
                            .vcnId(s.getVcnId())
                            .name(name)
                            .cidr(s.getCidrBlock())
                            .routeTableId(routeTableId)
                            .routerIp(routerIp)
                            .version(version).build();
                    context.putSubnet(subnet);
                    cnt++;
                    if (log.isDebugEnabled()) {
                        // The logged route table is the subnet's own value, not the VCN default
                        // that may have been substituted above.
                        log.debug(clients
                                + " subnetId=" + OciAgentUtils.truncateOcid(s.getId())
                                + " subnetName=" + s.getDisplayName()
                                + " idHash=" + Long.toUnsignedString(subnet.getSubnetIdHash())
                                + " vcnIdHash=" + Long.toUnsignedString(subnet.getVcnIdHash())
                                + " routeTableId=" + OciAgentUtils.truncateOcid(s.getRouteTableId())
                                + " routerIp=" + InetAddressUtils.ip4ToString(routerIp));
                    }
                }
                context.removeSubnets(clients.getCompartmentId(), clients.getRegion(), version);

                if (log.isDebugEnabled()) {
                    log.debug(clients + ": subnets total " + cnt);
                }
            } catch (Exception e) {
                log.warn(clients + ": get Subnets failed", e);
                logService.warn(500, "oci.subnet.get.failed", clients, e);
            }
        });

        log.info("Total subnets " +  context.getAllSubnets().size());
        Map<Long, OciSubnet> subnetHashes = new HashMap<>();
        for (OciSubnet s: context.getAllSubnets()) {
            OciSubnet prevSubnet = subnetHashes.put(s.getSubnetIdHash(), s);
            if (prevSubnet != null) {
                log.warn(String.format("Subnet OCID hash %x collision for %s and %s", s.getSubnetIdHash(), s.getId(), prevSubnet.getId()));
                logService.warn(500, "oci.subnet.hash.collision",
                        Long.toUnsignedString(s.getSubnetIdHash()), s.getName(), OciAgentUtils.truncateOcid(s.getId()),
                        prevSubnet.getName(), OciAgentUtils.truncateOcid(prevSubnet.getId()));
            }
        }
    }

    /**
     * Picks the address in three steps: the subnet's virtual router IP when it parses as IPv4;
     * otherwise the value cidrGetIP returns for the CIDR block; otherwise
     * IExporterIPAware.DEFAULT_EXPORTER_ADDRESS. A router IP that fails to parse is only logged
     * and falls through to the CIDR step.
     */
    private static int getRouterAddress(Subnet s) {
        if (StringUtils.isNotEmpty(s.getVirtualRouterIp())) {
            try {
                return InetAddressUtils.ip4StringToInt(s.getVirtualRouterIp());
            } catch (Exception e) {
                log.warn("Unexpected VirtualRouterIp format " + s.getVirtualRouterIp());
            }
        }
        if (StringUtils.isNotEmpty(s.getCidrBlock())) {
            Integer lowIp =  InetAddressUtils.cidrGetIP(s.getCidrBlock());
            if (lowIp != null)
                return lowIp;
        }
        return IExporterIPAware.DEFAULT_EXPORTER_ADDRESS;
    }

    /**
     * Get records sorted by ip address, NULL is returned if thread is closed.
     * @return  Records sorted by ip address
     */
    public List<WLRecord> getWatchListRecords() {
        // Workers append through the synchronized wrapper; the plain list is sorted and returned
        // only after every task has finished, when no other thread writes to it.
        final List<WLRecord> records = new ArrayList<>();
        final List<WLRecord> syncList = Collections.synchronizedList(records);
        // Lookups filled in the first phase and read in the second: instance OCID to name and
        // state, subnet OCID to the client set that saw it, VNIC OCID to instance and state, and
        // private IP OCID to public address.
        final Map<String, Vm> instances = new ConcurrentHashMap<>();
        final Map<String, ClientSet> subnetClientsMap = new ConcurrentHashMap<>();
        final Map<String, VNic> vnicMap = new ConcurrentHashMap<>();
        final Map<String, String> privIpPublicIp = new ConcurrentHashMap<>();
        final AtomicInteger cnt4 = new AtomicInteger();
        final AtomicInteger cnt6 = new AtomicInteger();

        // Held for both phases so client sets cannot be closed or rebuilt in between. Phase one
        // has no catch of its own, so a failed instance or VNIC listing ends the whole call with
        // an exception once the other client sets are done.
        synchronized (authProviders) {
            forEachClientSet(clients -> {
                for (Instance inst: clients.computeClient.getPaginators().listInstancesRecordIterator(
                        ListInstancesRequest.builder()
                                .compartmentId(clients.getCompartmentId()).build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + inst);
                    }
                    Vm i = new Vm();
                    i.setName(inst.getDisplayName());
                    // Running and Starting instances count as active; any other state counts as
                    // inactive.
                    i.setActive(inst.getLifecycleState() == Instance.LifecycleState.Running
                            || inst.getLifecycleState() == Instance.LifecycleState.Starting);
                    instances.put(inst.getId(), i);
                }
                if (isClosed()) return;

                Set<String> availabilityDomains = new HashSet<>();
                int vlanCnt = 0;
                for (VnicAttachment a: clients.computeClient.getPaginators().listVnicAttachmentsRecordIterator(
                        ListVnicAttachmentsRequest.builder()
                                .compartmentId(clients.getCompartmentId()).build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + a);
                    }
                    if (StringUtils.isNotEmpty(a.getVlanId())) {   // VLAN is not supported
                        vlanCnt++;
                        continue;
                    }
                    VNic v = new VNic();
                    v.setInstanceId(a.getInstanceId());
                    v.setActive(a.getLifecycleState() == VnicAttachment.LifecycleState.Attached
                            || a.getLifecycleState() == VnicAttachment.LifecycleState.Attaching);
                    vnicMap.put(a.getVnicId(), v);
                    // Every subnet with an attached VNIC is remembered with the client set that
                    // listed it; when several client sets report the same subnet, the last write
                    // wins.
                    subnetClientsMap.put(a.getSubnetId(), clients);
                    if (StringUtils.isNotEmpty(a.getAvailabilityDomain()))
                        availabilityDomains.add(a.getAvailabilityDomain());
                }

                if (vlanCnt > 0) {  // VLAN is not supported
                    log.debug(clients + " Oracle Cloud VMware Solution is not supported: " + vlanCnt);
                    logService.warn(500, "oci.vlan.not.supported", vlanCnt, clients);
                }
                // Public IPs are listed once per availability domain seen in this compartment's
                // VNIC attachments, then once with region scope, all into one shared map.
                for (String ad: availabilityDomains) {
                    searchPublicIps(clients, privIpPublicIp, ListPublicIpsRequest.Scope.AvailabilityDomain, ad);
                }
                searchPublicIps(clients, privIpPublicIp, ListPublicIpsRequest.Scope.Region, null);
            });

            // Returns null, as documented, when close() was called during phase one.
            if (isClosed()) return null;

            // Phase two runs one task per subnet, listing its private IPv4 addresses and then its
            // IPv6 addresses through the client set that reported the subnet. A failure is logged
            // for that subnet while the others go on, so the result may lack some subnets.
            parallelForEach(subnetClientsMap.entrySet(), e -> {
                String subnetId = e.getKey();
                ClientSet clients = e.getValue();
                try {
                    for (PrivateIp addr: clients.vnetClient.getPaginators().listPrivateIpsRecordIterator(
                            ListPrivateIpsRequest.builder().subnetId(subnetId).build()))
                    {
                        if (log.isTraceEnabled()) {
                            log.trace(clients.auth.getName() + " " + addr);
                        }
                        // Addresses without a subnet are skipped.
                        if (addr.getSubnetId() == null)
                            continue;
                        WLRecord rec = new WLRecord();
                        rec.setIpAddress(addr.getIpAddress());
                        // Null when no public IP was found for this private IP's OCID.
                        rec.setPublicIpAddress(privIpPublicIp.get(addr.getId()));
                        rec.setPrimary(addr.getIsPrimary());
                        String name = fillWLRecord(rec, clients, vnicMap, instances, addr.getVnicId(), addr.getSubnetId());
                        // Instance name first, then the address's display name, then its hostname
                        // label.
                        rec.setInstanceName(StringUtils.isNotEmpty(name) ? name : StringUtils.isNotEmpty(addr.getDisplayName()) ?
                                addr.getDisplayName() : addr.getHostnameLabel());
                        syncList.add(rec);
                        cnt4.getAndIncrement();
                    }
                    // Stops before the IPv6 listing once closed, keeping the IPv4 records already
                    // added.
                    if (isClosed()) return;

                    for (Ipv6 addr: clients.vnetClient.getPaginators().listIpv6sRecordIterator(
                            ListIpv6sRequest.builder().subnetId(subnetId).build()))
                    {
                        if (log.isTraceEnabled()) {
                            log.trace(clients.auth.getName() + " " + addr);
                        }
                        WLRecord rec = new WLRecord();
                        rec.setIpAddress(addr.getIpAddress());
                        String name = fillWLRecord(rec, clients, vnicMap, instances, addr.getVnicId(), addr.getSubnetId());
                        // IPv6 has no hostname fallback: instance name, else display name.
                        rec.setInstanceName(StringUtils.isNotEmpty(name) ? name : addr.getDisplayName());
                        syncList.add(rec);
                        cnt6.getAndIncrement();
                    }
                } catch (Exception ex) {
                    log.warn(clients + " IP addresses get failed for subnet " + subnetId, ex);
                    OciSubnet s = context.getSubnetById(subnetId);
                    logService.warn(500, "oci.get.ips.failed",
                            s != null ? s.getName() : "unknown", OciAgentUtils.truncateOcid(subnetId), clients, ex.getMessage());
                }
            });
        }

        if (log.isInfoEnabled())
            log.info(String.format("ip4=%d ip6=%d instCnt=%d vnicCnt=%d pubIpCnt=%d",
                    cnt4.get(), cnt6.get(), instances.size(), vnicMap.size(), privIpPublicIp.size()));

        // Sorted by IP address using its compareTo, and by unsigned VCN hash when addresses are
        // equal; for example, one private address used in two VCNs yields two adjacent records
        // ordered by their VCN hashes.
        records.sort((r1,r2) -> {
            int cmp = r1.getIpAddress().compareTo(r2.getIpAddress());  // sort by address
            return cmp != 0 ? cmp : Long.compareUnsigned(r1.getVcnIdHash(), r2.getVcnIdHash()); // sub-sort by vcn
        });
        return records;
    }

    /**
     * Fills the state and location of one address record and returns the owning instance name, or
     * null. The record is active when both VNIC and instance are active, or according to the VNIC
     * alone when its instance is unknown; with no VNIC entry, setActive is not called. Location
     * comes from the context subnet when known, including VCN name and both hashes. Otherwise only
     * region, tenancy and compartment are taken from the client set and the hashes are not set.
     */
    private String fillWLRecord(WLRecord rec, ClientSet clients,
                                Map<String, VNic> vnicMap, Map<String, Vm> instances,
                                String vnicId, String subnetId) {
        String name = null;
        VNic v = vnicMap.get(vnicId);
        if (v != null) {
            Vm i = instances.get(v.getInstanceId());
            if (i != null) {
                name = i.getName();
                rec.setActive(v.isActive() && i.isActive());
            } else {
                rec.setActive(v.isActive());
            }
        }

        OciSubnet subnet = context.getSubnetById(subnetId);
        if (subnet != null) {
            rec.setRegion(subnet.getRegion().getName());
            rec.setTenancy(subnet.getTenancy().getName());
            rec.setCompartmentName(subnet.getCompartment().getName());
            rec.setSubnetName(subnet.getName());
            rec.setVcnIdHash(subnet.getVcnIdHash());
            rec.setSubnetIdHash(subnet.getSubnetIdHash());
            OciVcn vcn = context.getVcnById(subnet.getVcnId());
            if (vcn != null)
                rec.setVcnName(vcn.getName());
        } else {
            rec.setRegion(clients.getRegion().getName());
            rec.setTenancy(clients.getTenancy().getName());
            rec.setCompartmentName(clients.getCompartment().getName());
        }
        return name;
    }

    /**
     * Adds every public IP of the given scope in the compartment that is assigned to a private IP,
     * keyed by that private IP's OCID. availabilityDomain is null for region scope. Errors are
     * only logged, so the map may be incomplete and the affected records get no public address.
     * Returns at once when closed.
     */
    private void searchPublicIps(ClientSet clients, Map<String, String> privIpPublicIp,
                                 ListPublicIpsRequest.Scope scope, String availabilityDomain) {
        if (isClosed())
            return;
        try {
            for (PublicIp pip: clients.vnetClient.getPaginators().listPublicIpsRecordIterator(
                    ListPublicIpsRequest.builder()
                            .compartmentId(clients.getCompartmentId())
                            .scope(scope)
                            .availabilityDomain(availabilityDomain)
                            .build()))
            {
                if (log.isTraceEnabled()) {
                    log.trace(clients + " " + pip);
                }
                if (pip.getAssignedEntityType() == PublicIp.AssignedEntityType.PrivateIp)
                    privIpPublicIp.put(pip.getAssignedEntityId(), pip.getIpAddress());
            }
        } catch (Exception e) {
            log.warn(clients + " public IPs get failed scope=" + scope + " AD=" + availabilityDomain, e);
        }
    }

    /**
     * Rebuilds the IPv4 and IPv6 peering routes in the context. Under the lock, each client set
     * feeds the builder its route tables, local peering gateways, VCN and remote-peering DRG
     * attachments and remote peering connections. It also records which client set owns every
     * route table of its usable DRGs, and the rules of the DRG tables the builder asks for are
     * then fetched in parallel. Routes are built and stored only when close() was not called in
     * between, so an early return leaves the previous routes in the context.
     */
    public void getRoutes() {
        PeeringRoutesBuilder routesBuilder = new PeeringRoutesBuilder(context);
        final Map<String, ClientSet> drgTableClients = new ConcurrentHashMap<>();

        synchronized (authProviders) {
            // This lambda has no catch, so a failed listing in any client set ends getRoutes with
            // an exception before any routes are set.
            forEachClientSet(clients -> {
                routesBuilder.addRouteTables(clients.toString(),
                        clients.vnetClient.getPaginators().listRouteTablesRecordIterator(
                                ListRouteTablesRequest.builder()
                                        .compartmentId(clients.getCompartmentId()).build()));
                if (isClosed()) return;

                routesBuilder.addLpg(clients.toString(),
                        clients.vnetClient.getPaginators().listLocalPeeringGatewaysRecordIterator(
                                ListLocalPeeringGatewaysRequest.builder()
                                        .compartmentId(clients.getCompartmentId()).build()));
                if (isClosed()) return;

                List<String> drgIds = new ArrayList<>();
                for (Drg g: clients.vnetClient.getPaginators().listDrgsRecordIterator(
                        ListDrgsRequest.builder()
                                .compartmentId(clients.getCompartmentId()).build()))
                {
                    if (log.isTraceEnabled()) {
                        log.trace(clients + " " + g);
                    }
                    // Only Available or Provisioning DRGs are kept; their route tables are listed
                    // below.
                    if (  g.getLifecycleState() != Drg.LifecycleState.Available
                            && g.getLifecycleState() != Drg.LifecycleState.Provisioning)
                    {
                        continue;
                    }
                    drgIds.add(g.getId());
                }
                if (isClosed()) return;

                routesBuilder.addDrgAttachments(clients.toString(),
                        clients.vnetClient.getPaginators().listDrgAttachmentsRecordIterator(
                                ListDrgAttachmentsRequest.builder()
                                        .compartmentId(clients.getCompartmentId())
                                        .attachmentType(ListDrgAttachmentsRequest.AttachmentType.Vcn)
                                        .build()));
                if (isClosed()) return;

                routesBuilder.addDrgAttachments(clients.toString(),
                        clients.vnetClient.getPaginators().listDrgAttachmentsRecordIterator(
                                ListDrgAttachmentsRequest.builder()
                                        .compartmentId(clients.getCompartmentId())
                                        .attachmentType(ListDrgAttachmentsRequest.AttachmentType.RemotePeeringConnection)
                                        .build()));
                if (isClosed()) return;

                for (String id: drgIds) {
                    for (DrgRouteTable tbl : clients.vnetClient.getPaginators().listDrgRouteTablesRecordIterator(
                            ListDrgRouteTablesRequest.builder()
                                    .drgId(id).build()))
                    {
                        if (log.isTraceEnabled()) {
                            log.trace(clients + " " + tbl);
                        }
                        // Remembers which client set can query this table's rules in
                        // getDrgTableRules.
                        drgTableClients.put(tbl.getId(), clients);
                    }
                }
                if (isClosed()) return;

                routesBuilder.addRpc(clients.toString(),
                        clients.vnetClient.getPaginators().listRemotePeeringConnectionsRecordIterator(
                                ListRemotePeeringConnectionsRequest.builder()
                                        .compartmentId(clients.getCompartmentId()).build()));
            });

            if (isClosed()) return;

            int drgTablesCnt = getDrgTableRules(drgTableClients, routesBuilder);
            routesBuilder.logStatistics(drgTablesCnt, drgTableClients.size());
        }
        if (isClosed()) return;

        List<Route4> routes4 = new ArrayList<>();
        List<Route6> routes6 = new ArrayList<>();

        routesBuilder.buildRoutes(routes4, routes6);
        // Releases the builder's collected data once the routes have been built.
        routesBuilder.clear();

        if (log.isInfoEnabled())
            log.info("Routes ipv4=" + routes4.size() + " ipv6=" + routes6.size());

        setRoutes(routes4, routes6);
    }

    /**
     * Fetches the rules of each DRG route table the builder reports, in parallel, through the
     * client set recorded for it. A table with no recorded client set is only logged, and a failed
     * request is logged per table, so the other tables still complete. Returns the number of
     * tables asked for, counting skipped and failed ones.
     */
    private int getDrgTableRules(Map<String, ClientSet> drgTableClients, PeeringRoutesBuilder builder) {
        Set<String> drgTables = builder.getDrgTables();
        parallelForEach(drgTables, tableId -> {
            ClientSet clients = drgTableClients.get(tableId);
            if (clients == null) {
                log.warn("Client not found for " + tableId);
                return;
            }
            try {
                builder.addDrgRouteRules(clients.toString(), tableId,
                        clients.vnetClient.getPaginators().listDrgRouteRulesRecordIterator(
                                ListDrgRouteRulesRequest.builder()
                                        .drgRouteTableId(tableId).build()));
            } catch (Exception ex) {
                log.warn(clients + " DRG table " + tableId + " request failed: " + ex);
                logService.warn(500, "oci.drg.rules.failed", tableId, clients, ex.getMessage());
            }
        });
        return drgTables.size();
    }

    /**
     * Returns the tenancy's subscribed regions that are in Ready state. When none are ready or the
     * call fails, it falls back to a one-element list with the provider's default region; for
     * example, a key with no region configured yields just Phoenix. So each provider always gets
     * at least one region.
     */
    private List<OciRegion> listRegions(IdentityClient client, AuthenticationProvider auth) {
        try {
            List<RegionSubscription> response = client.listRegionSubscriptions(
                    ListRegionSubscriptionsRequest.builder()
                            .tenancyId(auth.getTenancyId()).build())
                    .getItems();
            List<OciRegion> regions = new ArrayList<>(response.size());
            for (RegionSubscription r: response) {
                if (log.isTraceEnabled()) {
                    log.trace(auth.getName() + " " + r);
                }
                if (r.getStatus() == RegionSubscription.Status.Ready) {
                    regions.add(new OciRegion(r.getRegionKey(), r.getRegionName()));
                }
            }
            if (!regions.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(auth.getName() + ": " + regions);
                }
                return regions;
            }
        } catch (Exception e) {
            log.warn(auth.getName() + ": get regions failed", e);
            logService.warn(500, "oci.region.get.failed", auth.getName(), auth.getTenancyIdShort(), e);
        }
        return  List.of(new OciRegion(auth.defaultRegion.getRegionCode(), auth.defaultRegion.getRegionId()));
    }

    /**
     * Starts with the root compartment, whose OCID is the tenancy OCID and whose name is root,
     * then adds every Active compartment in the whole subtree that the credentials can access. A
     * failure keeps what was collected so far, so the list always holds at least the root.
     */
    private List<OciCompartment> listCompartments(IdentityClient client, AuthenticationProvider auth) {
        List<OciCompartment> compartments = new ArrayList<>();
        compartments.add(new OciCompartment(auth.getTenancyId(), "root")); // TODO get root name
        try {
            for (Compartment c : client.getPaginators().listCompartmentsRecordIterator(
                    ListCompartmentsRequest.builder()
                            .compartmentId(auth.getTenancyId())
                            .compartmentIdInSubtree(true)
                            .accessLevel(ListCompartmentsRequest.AccessLevel.Accessible)
                            .build()))
            {
                if (log.isTraceEnabled()) {
                    log.trace(auth.getName() + " " + c);
                }
                if (c.getLifecycleState() == Compartment.LifecycleState.Active) {
                    compartments.add(new OciCompartment(c.getId(), c.getName()));
                }
            }
        } catch (Exception e) {
            log.warn(auth.getName() + ": get compartments failed", e);
            logService.warn(500, "oci.compartments.get.failed", auth.getName(), auth.getTenancyIdShort(), e);
        }
        if (log.isDebugEnabled()) {
            log.debug(auth.getName() + ": compartments=" + compartments);
        }
        return compartments;
    }

    /**
     * Reads the tenancy name. On failure it returns the tenancy OCID with a name made of three
     * dots and the shortened OCID, so client set names and records still have a tenancy.
     */
    private OciTenancy getTenancy(IdentityClient client, AuthenticationProvider auth) {
        try {
            Tenancy t = client.getTenancy(GetTenancyRequest.builder().tenancyId(auth.getTenancyId()).build()).getTenancy();
            return new OciTenancy(t.getId(), t.getName());
        } catch (Exception e) {
            log.warn(auth.getName() + ": get tenancy failed", e);
            logService.warn(500, "oci.tenancy.get.failed", auth.getName(), auth.getTenancyIdShort(), e);
            return new OciTenancy(auth.getTenancyId(), "..." + auth.getTenancyIdShort());
        }
    }

    private void setRoutes(List<Route4> routes4, List<Route6> routes6) {
        routes4.sort((r1,r2) -> {
            int cmp = Long.compareUnsigned(r1.getSource(), r2.getSource());
            return cmp != 0 ? cmp : Integer.compareUnsigned(r1.getRange().getLow(), r2.getRange().getLow());
        });
        routes6.sort((r1,r2) -> {
            int cmp = Long.compareUnsigned(r1.getSource(), r2.getSource());
            return cmp != 0 ? cmp : r1.getRange().getLow().compareTo(r2.getRange().getLow());
        });
        if (log.isTraceEnabled()) {
            for (Route4 r: routes4)
                log.trace(r);
            for (Route6 r: routes6)
                log.trace(r);
        }
        context.setRoutes(routes4);
        context.setRoutes6(routes6);
    }

    /**
     * Polled by the long-running loops and tasks so they stop early after close().
     */
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        closed.set(true);
        clientPool.shutdownNow();
        closeClients();
        closeStreamSubscribers();
    }

    /**
     * Closes and forgets the subscriber group. A close failure is only logged and the reference is
     * still cleared, so a new group can be scheduled.
     */
    private void closeStreamSubscribers() {
        if (streamSubscribers !=  null) {
            try {
                streamSubscribers.close();
            } catch (Exception e) {
                log.warn("Stream subscribers close failed", e);
            }
            streamSubscribers = null;
        }
    }

    /**
     * Runs the action for every client set in parallel while holding the authProviders lock, which
     * is reentrant for callers that already hold it; the worker threads do not take the lock
     * themselves.
     */
    private void forEachClientSet(Consumer<ClientSet> action) {
        synchronized (authProviders) {
            parallelForEach(clients, action);
        }
    }

    /**
     * Same pattern as forEachClientSet, over the providers instead of the client sets.
     */
    private void forEachAuthProvider(Consumer<AuthenticationProvider> action) {
        synchronized (authProviders) {
            parallelForEach(authProviders, action);
        }
    }

    /**
     * Runs the action for every element and returns only after all have finished. A single element
     * runs on the calling thread, so its exception propagates unwrapped. Otherwise each element
     * runs on clientPool, and the first throwable from any task is rethrown as NfiException after
     * all are done, with later ones only logged. An empty collection gives a latch of zero, so the
     * method returns at once.
     */
    private <E> void parallelForEach(Collection<E> col, Consumer<? super E> action) {
        if (col.size() == 1) {
            action.accept(col.iterator().next());
            return;
        }
        CountDownLatch doneSignal = new CountDownLatch(col.size());
        AtomicReference<Throwable> excRef = new AtomicReference<>();
        for (E e: col) {
            if (isClosed()) {
                // skipped elements must still release the latch
                doneSignal.countDown();
                continue;
            }
            clientPool.execute(() -> {
                try {
                    // Checked again inside the task because close() may happen between submission
                    // and run; the finally block still counts down.
                    if (isClosed())
                        return;
                    action.accept(e);
                } catch (Throwable t) {
                    // Only the first failure is kept for rethrow; later ones reach only the log.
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
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception; tasks already submitted keep running.
            Thread.currentThread().interrupt();
            throw new NfiException("forEach interrupted", e);
        }
        if(excRef.get() != null)
            throw new NfiException(excRef.toString(), excRef.get());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the constructor settings; only the authentication list gets a default, the rest are
     * passed through unchecked.
     */
    public static class Builder {
        private List<KeyAuthentication> authenticationList;
        private OciContext context;
        private ILogService logService;
        private String streamGroupCursorName;
        private int streamConcurrency;
        private int flowLogsConcurrency;
        private int streamMessagesPerRequest;
        private IpfixExporterWrapper exporter;

        public Builder setAuthenticationList(List<KeyAuthentication> authenticationList) {
            this.authenticationList = authenticationList;
            return this;
        }

        public Builder setContext(OciContext context) {
            this.context = context;
            return this;
        }

        public Builder setLogService(ILogService logService) {
            this.logService = logService;
            return this;
        }

        public Builder setStreamGroupCursorName(String streamGroupCursorName) {
            this.streamGroupCursorName = streamGroupCursorName;
            return this;
        }

        public Builder setStreamConcurrency(int streamConcurrency) {
            this.streamConcurrency = streamConcurrency;
            return this;
        }

        public Builder setFlowLogsConcurrency(int flowLogsConcurrency) {
            this.flowLogsConcurrency = flowLogsConcurrency;
            return this;
        }

        public Builder setStreamMessagesPerRequest(int streamMessagesPerRequest) {
            this.streamMessagesPerRequest = streamMessagesPerRequest;
            return this;
        }

        public Builder setExporter(IpfixExporterWrapper exporter) {
            this.exporter = exporter;
            return this;
        }

        public OciClient build() {
            // An empty list leaves instance-principal credentials as the only possible provider,
            // and the constructor fails when those are missing too.
            if (authenticationList == null)
                authenticationList = Collections.emptyList();
            return new OciClient(this);
        }
    }

    /**
     * Credentials plus per-tenancy discovery state. Provider, default region, tenancy OCID and
     * name are fixed. Regions, compartments and tenancy are filled by init() on each sync and read
     * by initClients and ClientSet.
     */
    public static class AuthenticationProvider {
        private final AbstractAuthenticationDetailsProvider provider;
        private final Region defaultRegion;
        private final String tenancyId;
        private final String name;
        private List<OciRegion> regions;
        private List<OciCompartment> compartments;
        private OciTenancy tenancy;

        /**
         * Key-based variant; name and tenancy OCID come from the key configuration.
         */
        public AuthenticationProvider(AbstractAuthenticationDetailsProvider provider, KeyAuthentication config, Region region) {
            this(provider, region, config.getTenancyId(), config.getName());
        }

        public AuthenticationProvider(AbstractAuthenticationDetailsProvider provider, Region defaultRegion, String tenancyId) {
            // Every instance-principal provider gets this fixed name.
            this(provider, defaultRegion, tenancyId, "OCI_Instance");
        }

        public AuthenticationProvider(AbstractAuthenticationDetailsProvider provider, Region defaultRegion, String tenancyId, String name) {
            this.provider = provider;
            this.defaultRegion = defaultRegion;
            this.tenancyId = tenancyId;
            this.name = name;
        }


        public String getName() {
            return name;
        }

        public String getTenancyIdShort() {
            return OciAgentUtils.truncateOcid(tenancyId);
        }

        public String getTenancyId() {
            return tenancyId;
        }

        public AbstractAuthenticationDetailsProvider getProvider() {
            return provider;
        }
    }

    /** OCI clients for a tenancy region compartment */
    private static class ClientSet implements AutoCloseable {
        private final String name;
        private final AuthenticationProvider auth;
        private final OciRegion region;
        private final OciCompartment compartment;
        private final VirtualNetworkClient vnetClient;
        private final ComputeClient computeClient;
        private final StreamAdminClient streamClient;

        public ClientSet(AuthenticationProvider auth, OciRegion region, OciCompartment compartment,
                         VirtualNetworkClient vnetClient, ComputeClient computeClient, StreamAdminClient streamClient) {
            // This provider, tenancy, region and compartment path is what toString returns; it
            // appears in logs and is passed to the routes builder as the source label.
            this.name = auth.getName() + "/" + auth.tenancy.getName() + "/" + region.getName() + "/" + compartment.getName();
            this.auth = auth;
            this.region = region;
            this.compartment = compartment;
            this.vnetClient = vnetClient;
            this.computeClient = computeClient;
            this.streamClient = streamClient;
        }

        public OciTenancy getTenancy() {
            return auth.tenancy;
        }

        public OciRegion getRegion() {
            return region;
        }

        public OciCompartment getCompartment() {
            return compartment;
        }

        public String getCompartmentId() {
            return compartment.getId();
        }

        @Override
        public void close() {
            vnetClient.close();
            computeClient.close();
            streamClient.close();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Virtual machine state and name */
    private static class Vm {
        private String name;
        /**
         * True when the instance was Running or Starting when listed.
         */
        private boolean active;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /** Virtual machine network interface state and instance id */
    private static class VNic {
        private String instanceId;
        /**
         * True when the attachment was Attached or Attaching when listed.
         */
        private boolean active;

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
