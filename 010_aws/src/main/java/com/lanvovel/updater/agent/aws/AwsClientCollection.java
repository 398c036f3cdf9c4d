/*
 * Builds one AWS client per account and region reachable with the configured credentials, and uses
 * them to keep a shared VPC context in step with VPCs, routes, network interfaces, CloudWatch Logs
 * flow log groups, SQS queues and Kinesis streams. The Builder resolves credentials, lists each
 * account's regions and fills a TreeMap ordered by account then region. Work is fanned out over
 * the clients on a pool, and the caller blocks until every client is done. sync gathers state in a
 * fixed order and hands tabular records to caller consumers. configure methods read edited records
 * back in the same columns, and schedule methods start or cancel consumers.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.AwsCredProvider;
import com.lanvovel.updater.agent.aws.entity.AwsNetworkInterface;
import com.lanvovel.updater.agent.aws.entity.AwsProfile;
import com.lanvovel.updater.agent.aws.entity.AwsResourceType;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.CwlGroupEntity;
import com.lanvovel.updater.agent.aws.entity.ExternalRole;
import com.lanvovel.updater.agent.aws.entity.KinesisStreamConfig;
import com.lanvovel.updater.agent.aws.entity.S3FlowLogEntity;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;
import com.lanvovel.updater.agent.aws.entity.SqsConsumerConfig;
import com.lanvovel.updater.agent.aws.entity.TransitGateway;
import com.lanvovel.updater.agent.aws.entity.VpcEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;
import com.lanvovel.updater.agent.aws.entity.VpcPeering;
import com.lanvovel.updater.agent.aws.entity.VpcRouteTable;
import com.lanvovel.updater.agent.aws.entity.WLRecord;
import com.lanvovel.updater.agent.aws.kinesis.ShardRecordToIpfix;
import com.lanvovel.updater.agent.aws.s3.IFlowLogExporterProvider;
import com.lanvovel.updater.agent.aws.s3.IRateController;
import com.lanvovel.updater.agent.aws.s3.MultithreadRateController;
import com.lanvovel.updater.agent.aws.s3.S3RegionQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;
import software.amazon.awssdk.utils.IoUtils;
import software.amazon.kinesis.metrics.MetricsLevel;
import software.amazon.kinesis.processor.ShardRecordProcessorFactory;

/**
 * Besides syncing, it supplies exporters for S3 flow log objects through getLogExporter and
 * resolves exporter addresses through getExpIP. It owns clients, credential providers and two
 * thread pools, so it must be closed to release them.
 */
public final class AwsClientCollection extends AwsExporterAware implements IFlowLogExporterProvider, AutoCloseable {
    private final static Log log = LogFactory.getLog(AwsClientCollection.class);
    /**
     * Value of status once close has run; the initial value 0 means open.
     */
    private final static int CLOSED = 2;

    private final String masterAccount;
    /**
     * Each key in clientMap maps to itself. Key equality ignores userName, so a key built from an
     * ARN with a null userName finds the stored key here, and its userName fills the exported
     * records.
     */
    private final Map<Key, Key> keyMap = new HashMap<>();
    /**
     * Ordered by account and then region through the Builder comparator, which lets getExpIP take
     * every region of one account as a subMap.
     */
    private final TreeMap<Key, AwsClient> clientMap;
    private final S3RegionQualifier s3RegionQualifier;
    private final IpfixExporterWrapper exporterWrapper;
    private final ILogService logService;
    private final MetricsLevel kclMetricsLevel;
    /**
     * Fixed-size pool for S3 and SQS work, resized by setS3Concurrency and shared with the rate
     * controller.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Pool that runs the per-client fan-out of forEach and parallelForEach.
     */
    private final ExecutorService clientPool;
    private final IRateController rateController;
    /**
     * Set by the first configureShardFactory call; later calls change nothing.
     */
    private boolean shardFactoryConfigured = false;
    /**
     * Written by syncVpcs when interfaces are synced, then read and cleared by buildWLRecords.
     * Each whitelist build therefore needs a sync with interfaces before it.
     */
    private Map<String, AwsNetworkInterface> netIfMap;
    /**
     * STS clients and credential providers gathered by the Builder, closed and cleared in close.
     */
    private final Collection<AutoCloseable> toBeClosed;
    /**
     * Volatile because close writes it on one thread while tasks on pool threads read it through
     * assertNotClosed.
     */
    private volatile int status = 0;

    private AwsClientCollection(Builder builder) {
        super(builder.context);
        this.masterAccount = builder.masterAccount;
        this.clientMap = builder.clientMap;
        this.exporterWrapper = builder.exporterWrapper;
        this.logService = builder.logService;
        this.kclMetricsLevel = builder.kclMetricsLevel;
        this.executor = builder.executor;
        this.clientPool = builder.clientPool;
        // The rate controller gets the same executor that SQS consumers are scheduled on.
        this.rateController = new MultithreadRateController(builder.executor);
        this.toBeClosed = builder.toBeClosed;
        this.s3RegionQualifier = new S3RegionQualifier(builder.accountCredentialsMap);

        // Fills keyMap so that lookups by account and region can recover the stored userName.
        clientMap.forEach((k, v) -> keyMap.put(k, k));
    }

    S3RegionQualifier getS3RegionQualifier() {
        return s3RegionQualifier;
    }

    /**
     * ThreadPoolExecutor rejects a core size above the maximum and a maximum below the core, so
     * the order of the two setters depends on direction. Shrinking from 4 to 2 sets core 2 and
     * then max 2; growing from 4 to 8 sets max 8 and then core 8.
     */
    public void setS3Concurrency(int s3Concurrency) {
        if (executor.getMaximumPoolSize() > s3Concurrency) {
            executor.setCorePoolSize(s3Concurrency);
            executor.setMaximumPoolSize(s3Concurrency);
        } else {
            executor.setMaximumPoolSize(s3Concurrency);
            executor.setCorePoolSize(s3Concurrency);
        }
    }

    public void setRateLimit(int rateLimit) {
        rateController.setRateLimit(rateLimit);
    }

    /**
     * Installs one factory on every client. Only the wrapper from the first call is used; later
     * calls are ignored even when they pass another wrapper.
     */
    public void configureShardFactory(final IpfixExporterWrapper exporterWrapper) {
        if (!shardFactoryConfigured) {
            // The factory builds a new processor on each call, bound to the given wrapper, this
            // collection and the shared context.
            ShardRecordProcessorFactory f = () -> new ShardRecordToIpfix(exporterWrapper, this, context);
            clientMap.values().forEach(c -> c.setShardFactory(f));
            shardFactoryConfigured = true;
        }
    }

    public Collection<AwsClient> getClients() {
        return Collections.unmodifiableCollection(clientMap.values());
    }

    /**
     * Order matters: VPC and route data must be in the context before the flow log consumers use
     * it. syncFlowLogs returns the Kinesis subscription ARNs that syncStreams needs. Each stage
     * exports its records before the next stage starts.
     */
    public void sync(boolean syncInterfaces,
                     Consumer<List<DataRecordDto>> groupExp,
                     Consumer<List<DataRecordDto>> streamExp,
                     Consumer<List<DataRecordDto>> sqsExp,
                     Consumer<List<DataRecordDto>> vpcExp) {

        syncVpcs(syncInterfaces);
        // VPC records are exported right after syncVpcs, before any flow log work.
        vpcExp.accept(context.getVpcRecords());

        // Only group subscriptions that point at Kinesis come back, and they feed syncStreams.
        Set<String> subscrArns = syncFlowLogs(groupExp);

        syncSqs(sqsExp);

        syncStreams(subscrArns, streamExp);

        logClientsStat();
    }

    /**
     * Asks every client in parallel for its flow log destinations. It exports one row per known
     * CWL group: account, user, region, group name, subscription ARN and monitored flag. It also
     * returns the set of Kinesis subscription ARNs.
     */
    private Set<String> syncFlowLogs(Consumer<List<DataRecordDto>> groupExp) {

        // Both collections are synchronized because client tasks on the pool add to them
        // concurrently.
        List<DataRecordDto> groupRecords = Collections.synchronizedList(new ArrayList<>());
        Set<String> subscrArns = Collections.synchronizedSet(new HashSet<>());
        context.beforeSyncFlowLogs();

        // A failing client task is logged, and after all tasks end the first failure is rethrown
        // as NfiException, so groupExp is then not called.
        parallelForEach(clientMap.entrySet(), (clientEntry) -> {
            assertNotClosed();
            final AwsClient c = clientEntry.getValue();
            try {
                c.findFlowLogDestinations();
            } catch (Exception e) {
                // Checked again so that a failure caused by close stops the task instead of being
                // logged as a lookup problem.
                assertNotClosed();
                log.warn(c.getId() + " CWL group find failed", e);
            }
            // Runs even after a failed lookup, so groups the client already held are still
            // exported.
            final Map<String, CwlGroupEntity> groups = c.getFlowLogGroups();
            if (groups.size() > 0) {
                groups.forEach((k, v) -> {
                    // Column order is account, user, region, group, subscription ARN and monitored
                    // "1"/"0"; configureCWLGroup reads the same positions.
                    groupRecords.add(new DataRecordDto(new String[]{clientEntry.getKey().account, clientEntry.getKey().userName, clientEntry.getKey().region,
                            v.getName(), v.getSubscriptionArn(), toString(v.isMonitored())}));

                    // StringUtils.contains returns false for a null ARN, so unsubscribed groups
                    // are not added.
                    if (StringUtils.contains(v.getSubscriptionArn(), ":kinesis:")) {
                        subscrArns.add(v.getSubscriptionArn());
                    }
                });
            }
        });

        context.afterSyncFlowLogs();

        groupExp.accept(groupRecords);
        return subscrArns;
    }

    /**
     * Maps every S3 flow log bucket to the SQS queues its notifications target and exports one row
     * per queue. Consumers for queues that no longer appear are then cancelled.
     */
    private void syncSqs(Consumer<List<DataRecordDto>> sqsExp) {

        List<DataRecordDto> sqsRecords = new ArrayList<>();
        Map<String, Collection<AwsClient>> s3Buckets = new HashMap<>();

        // Grouping runs sequentially, so the plain HashMap needs no lock.
        clientMap.forEach((k, c) -> c.getS3FlowLogs().forEach((bucketName, entity) -> {
            assertNotClosed();
            // A LinkedHashSet keeps insertion order and drops duplicates. For example, bucket b
            // seen by account A in eu-west-1 yields [master/eu-west-1, A/eu-west-1]. If A is the
            // master itself, a single entry remains.
            final Collection<AwsClient> clients = s3Buckets.computeIfAbsent(bucketName, (b) -> new LinkedHashSet<>());
            // The null userName does not matter for the lookup because Key equality uses only
            // account and region.
            final AwsClient master = clientMap.get(new Key(masterAccount, null, c.getRegion()));
            if (master != null) {
                clients.add(master);
            }
            clients.add(c);
        }));

        // Buckets are processed in a parallel stream, so the queue map is synchronized.
        final Map<String, List<String>> sqsArnSet = Collections.synchronizedMap(new HashMap<>());
        s3Buckets.entrySet().parallelStream().forEach((e) -> findBucketSqs(e, sqsArnSet));

        final Set<String> sqsIDs = new HashSet<>();
        sqsArnSet.forEach((arnStr, bucketList) -> {
            assertNotClosed();
            try {
                Arn arn = Arn.fromString(arnStr);
                // Null when the ARN is not an SQS ARN or lacks an account or region.
                Key k = sqsArnToKey(arn);
                if (k == null) {
                    log.warn("Unexpected SQS arn: " + arnStr);
                    return;
                }
                AwsClient c = clientMap.get(k);
                if (c == null) {
                    log.warn("Client not found for arn: " + arnStr);
                    // No client holds credentials for the queue's account and region, so a 401
                    // warning is reported and the queue is skipped.
                    logService.warn(401, "aws.vpc.sqs.no.credentials", new Object[]{arnStr});
                    return;
                }
                String userName = keyMap.get(k).userName;
                String sqsName = arn.resource().resource();
                // Lists the first bucket and counts the rest; with [a, b, c] the text is "a and 2
                // more".
                String buckets = bucketList.get(0);
                if (bucketList.size() > 1) {
                    buckets = buckets + " and " + (bucketList.size() - 1) + " more";
                }
                // Returns the client's stored config for the queue or a default one, whose enabled
                // flag goes into the last column.
                final SqsConsumerConfig conf = c.getSqsConsumerConfigOrDefault(sqsName);
                sqsRecords.add(new DataRecordDto(new String[]{k.account, userName, k.region, sqsName, buckets, toString(conf.isEnabled())}));
                // Queues seen in this sync; cancelOldSqsConsumers keeps only consumers whose ID is
                // in this set.
                sqsIDs.add(getSqsID(k, sqsName));
            } catch (Exception e) {
                log.warn("SQS consumer config build exception", e);
            }
        });

        sqsExp.accept(sqsRecords);
        // Runs after the export, so removed queues are cancelled only once the new rows have been
        // handed over.
        cancelOldSqsConsumers(sqsIDs);
    }

    /**
     * Tries the bucket's candidate clients in order until one reads its notification
     * configuration. If none succeeds but the bucket region is known, it retries with every client
     * in that region from any account. A bucket that no client could read only produces a warning.
     */
    private void findBucketSqs(final Map.Entry<String, Collection<AwsClient>> entry, Map<String, List<String>> sqsArnSet) {
        String bucketName = entry.getKey();
        String bucketRegion = null;

        for (AwsClient c : entry.getValue()) {
            assertNotClosed();

            // The bucket location is asked through the qualifier with each client's account until
            // one returns a region.
            if (bucketRegion == null) {
                bucketRegion = s3RegionQualifier.getBucketLocation(c.getAccount(), bucketName);
            }
            // With a known region, clients in other regions are skipped, because S3 rejects their
            // requests for this bucket.
            if (bucketRegion != null && !bucketRegion.equals(c.getRegion())) {
                continue;
            }
            try {
                // Null means the notifications were read, and the method returns. A region means
                // S3 named the bucket's real region, and the remaining clients are filtered by it.
                bucketRegion = findBucketSqsNotification(bucketName, c, sqsArnSet);
                if (bucketRegion != null) {
                    continue;
                }
                return;
            } catch (Exception e) {
                // Checked before logging so that a close during the request stops this bucket with
                // AgentClosedException.
                assertNotClosed();
                log.warn(c.getId() + bucketName + " get SQS arn failed: " + e);
            }
        }

        // Reached when every candidate was skipped or failed. Any client in the bucket's region
        // may hold credentials that can read it.
        if (bucketRegion != null) {
            for (AwsClient c : clientMap.values()) {
                if (!bucketRegion.equals(c.getRegion())) {
                    continue;
                }
                assertNotClosed();
                try {
                    bucketRegion = findBucketSqsNotification(bucketName, c, sqsArnSet);
                    if (bucketRegion != null) {
                        continue;
                    }
                    return;
                } catch (Exception e) {
                    assertNotClosed();
                    log.warn(c.getId() + bucketName + " get SQS arn failed: " + e);
                }
            }
        }
        // Reached only when no client read the bucket's notifications.
        log.warn("Bucket " + bucketName + " not found");
    }

    /**
     * Adds the bucket to the entry of every SQS ARN found in its notifications and returns null.
     * When S3 refuses with AuthorizationHeaderMalformed and the message names this client's region
     * as the wrong one, it returns the expected region instead. Any other S3 failure is rethrown.
     */
    private String findBucketSqsNotification(String bucketName, AwsClient c, Map<String, List<String>> sqsArnSet) {
        try {
            Collection<String> sqsArns = c.findBucketSqsNotification(bucketName);
            if (sqsArns != null) {
                if (log.isDebugEnabled()) {
                    log.debug(c.getId() + " bucket=" + bucketName + " sqsArns=" + sqsArns);
                }
                for (String arn : sqsArns) {
                    // Several buckets can notify the same queue and run in parallel, so each
                    // bucket list is synchronized as well.
                    sqsArnSet.computeIfAbsent(arn, (s) -> Collections.synchronizedList(new ArrayList<>())).add(bucketName);
                }
            }
        } catch (S3Exception e) {
            // awsErrorDetails can be null, and only this error code carries a region hint in its
            // message.
            if (e.awsErrorDetails() != null && "AuthorizationHeaderMalformed".equals(e.awsErrorDetails().errorCode())) {
                // AWS error message: The authorization header is malformed;
                // the region 'eu-central-1' is wrong; expecting 'us-east-1'
                Matcher m = Pattern.compile(".* region '([a-z0-9\\-]+)'.* expecting '([a-z0-9\\-]+)'.*")
                        .matcher(e.awsErrorDetails().errorMessage());
                if (m.matches()) {
                    // The hint is used only when the wrong region in the message is this client's
                    // region, so a message about another request cannot redirect the search.
                    if (c.getRegion().equals(m.group(1))) {
                        String bucketRegion = m.group(2);
                        if (log.isDebugEnabled()) {
                            log.debug(bucketName + " bucket region is " + bucketRegion);
                        }
                        return bucketRegion;
                    }
                }
            }
            throw e;
        }
        return null;
    }

    /**
     * Removes from each client every SQS consumer whose region:account:name ID was not found in
     * this sync, and cancels it.
     */
    private void cancelOldSqsConsumers(final Set<String> sqsIDs) {
        assertNotClosed();
        clientMap.forEach((k, c) -> {
            if (c.getSqsConsumers().size() > 0) {
                // removeIf on the entry set deletes the entry from the client's own consumer map
                // while cancelling the consumer.
                c.getSqsConsumers().entrySet().removeIf((e) -> {
                    String sqsName = e.getKey();
                    SqsConsumerConfig conf = e.getValue();
                    String id = getSqsID(k, sqsName);
                    if (!sqsIDs.contains(id)) {
                        log.info("Cancel old SQS consumer: " + id);
                        c.cancelSqsConsumer(sqsName, conf);
                        return true;
                    } else {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Turns each Kinesis subscription ARN into a row for the client that owns the stream. The row
     * holds account, user, region, stream name, enhanced fan-out flag and scheduled flag.
     * Consumers of streams left without subscribers are then cancelled.
     */
    private void syncStreams(Set<String> subscrArns, Consumer<List<DataRecordDto>> streamExp) {

        List<DataRecordDto> streamRecords = new ArrayList<>(subscrArns.size());
        Set<String> streamIDs = new HashSet<>();

        subscrArns.forEach((s) -> {
            assertNotClosed();
            try {
                Arn arn = Arn.fromString(s);
                // Null for ARNs of another service or without an account or region; these are
                // skipped without a warning.
                Key k = kinesisArnToKey(arn);
                if (k == null) {
                    return;
                }
                AwsClient client = clientMap.get(k);
                if (client != null) {
                    // The stored key supplies the userName that the ARN lacks.
                    String userName = keyMap.get(k).userName;
                    final String streamName = arn.resource().resource();
                    if (StringUtils.isNotEmpty(streamName)) {
                        // The stored config or a default one supplies the two flag columns.
                        KinesisStreamConfig ksConf = client.getKinesisStreamOrDefault(streamName);
                        streamRecords.add(new DataRecordDto(new String[]{k.account, userName, k.region, streamName,
                                toString(ksConf.isEnhancedFanOut()), toString(ksConf.isScheduled())}));
                        streamIDs.add(getStreamID(k, streamName));
                    } else {
                        log.warn("Empty kinesis stream name for arn: " + s);
                    }
                } else {
                    log.warn("Client not found for kinesis stream: " + s);
                    // The stream's account and region have no credentials, so a 401 warning is
                    // reported.
                    logService.warn(401, "aws.vpc.kinesis.no.credentials", new Object[]{s});
                }
            } catch (Exception e) {
                assertNotClosed();
                log.warn("Subscription failed: " + s, e);
            }
        });
        streamExp.accept(streamRecords);
        // Runs after the export, like the SQS cleanup.
        cancelOldKinesisStreams(streamIDs);
    }

    /**
     * Runs per client on the pool. Any stream whose ID is not in streamIDs is removed from the
     * client's map and its consumer cancelled.
     */
    private void cancelOldKinesisStreams(final Set<String> streamIDs) {
        parallelForEach(clientMap.entrySet(), (clientEntry) -> {
            assertNotClosed();
            final AwsClient client = clientEntry.getValue();
            if (client.getKinesisStreams().size() > 0) {
                client.getKinesisStreams().entrySet().removeIf((e) -> {
                    String streamName = e.getKey();
                    final KinesisStreamConfig conf = e.getValue();
                    String id = getStreamID(clientEntry.getKey(), streamName);
                    if (!streamIDs.contains(id)) {
                        log.info("Kinesis stream has no subscribers: " + id);
                        client.cancelKinesisStreamConsumer(streamName, conf);
                        return true;
                    } else {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Syncs VPCs on every client, then network interfaces. With syncInterfaces it builds the
     * merged interface map and the routes; without it, it clears the map and the context's routes.
     * The before and after calls bracket the VPC update in the context.
     */
    private void syncVpcs(boolean syncInterfaces) {
        context.beforeSyncVpc();
        // Every client's VPCs are synced before any interface work starts.
        forEach(AwsClient::syncVpc);

        if (syncInterfaces) {
            // A local map that shadows the field; it is synchronized because client tasks run in
            // parallel, and it is published to the field only when complete.
            final Map<String, AwsNetworkInterface> netIfMap = Collections.synchronizedMap(new HashMap<>());
            forEach((c) -> {
                assertNotClosed();
                Map<String, AwsNetworkInterface> eniMap = c.syncNetworkInterfaces(true);
                // Clients with no interfaces skip the lock.
                if (eniMap.isEmpty()) {
                    return;
                }
                // The whole merge of one client's batch holds the lock, so the owner check and the
                // put are not split by another client.
                synchronized (netIfMap) {
                    eniMap.forEach((eniId, eni) -> {
                        // An interface seen by several accounts is kept in the version whose owner
                        // is the reporting account. For example, if account B reports an interface
                        // owned by A before A does, A's later report replaces it.
                        if (StringUtils.equals(eni.ownerId(), eni.account())) {
                            // ENIs owned by the account take precedence
                            netIfMap.put(eniId, eni);
                        } else {
                            // ENIs of other owners are kept only if not present yet
                            netIfMap.putIfAbsent(eniId, eni);
                        }
                    });
                }
            });
            this.netIfMap = netIfMap;
        } else {
            // Clients still refresh interfaces with the flag false, but no merged map is kept.
            forEach((c) -> c.syncNetworkInterfaces(false));
            // With no map, buildWLRecords logs an error and adds no interface rows.
            this.netIfMap = null;
        }
        context.afterSyncVpc();
        // Route sync needs the merged interface data, so it runs only when interfaces were synced.
        if (syncInterfaces) {
            syncRoutes();
        } else {
            context.cleanRoutes();
        }

    }

    /**
     * Collects VPC peerings first, because each client's route sync takes the full peering map. It
     * then collects transit gateways and merges every client's route tables by VPC ID before
     * building the final route lists.
     */
    private void syncRoutes() {
        // A concurrent map because client tasks put into it in parallel; a peering reported by
        // several clients keeps the last version put.
        final Map<String, VpcPeering> peeringMap = new ConcurrentHashMap<>();
        forEach((c) -> {
            assertNotClosed();
            List<VpcPeering> peerings = c.syncPeering();
            if (peerings.size() > 0) {
                peerings.forEach((p) -> peeringMap.put(p.getId(), p));
            }
        });
        Map<String, TransitGateway> tgwMap = syncTransitGateways();

        Map<String, VpcRouteTable> vpcTblMap = new HashMap<>();

        forEach((c) -> {
            assertNotClosed();
            // The peering map must be complete before this step, so peerings reported by other
            // accounts can be resolved.
            Map<String, VpcRouteTable> tbl = c.syncRoutes(peeringMap);
            if (tbl.size() > 0) {
                synchronized (vpcTblMap) {
                    tbl.forEach((vpcId, routes) -> {
                        // The first table seen for a VPC becomes the merge target, and routes from
                        // later clients are appended to its lists.
                        VpcRouteTable oldTbl = vpcTblMap.get(vpcId);
                        if (oldTbl == null) {
                            vpcTblMap.put(vpcId, routes);
                        } else {
                            oldTbl.getRoutes().addAll(routes.getRoutes());
                            oldTbl.getRoutes6().addAll(routes.getRoutes6());
                        }
                    });
                }
            }
        });

        buildVpcRoutes(vpcTblMap, tgwMap);
    }

    /**
     * Per VPC, reduces the merged IPv4 and IPv6 routes with VpcUtils. If transit gateways are
     * known, it adds the routes that a TgwRoutesWalker derives from each route whose target is a
     * gateway. It then stores the per-VPC lists in the context and logs totals.
     */
    private void buildVpcRoutes(Map<String, VpcRouteTable> vpcTblMap, Map<String, TransitGateway> tgwMap) {
        int routesCnt = 0;
        int routes6Cnt = 0;
        Map<String, List<AwsRoute>> vpcRouteListMap = new HashMap<>();
        Map<String, List<AwsRoute6>> vpcIpv6RouteListMap = new HashMap<>();
        for (Map.Entry<String, VpcRouteTable> entry : vpcTblMap.entrySet()) {
            String vpcId = entry.getKey();
            List<AwsRoute> routes = VpcUtils.disjointRoutes(entry.getValue().getRoutes());
            List<AwsRoute6> routes6 = VpcUtils.disjointIpv6Routes(entry.getValue().getRoutes6());
            if (tgwMap.size() > 0) {
                // A fresh walker per VPC keeps derived routes from leaking between VPCs. The IPv4
                // and IPv6 passes share it, so getRoutes and getRoutes6 return only this VPC's
                // results.
                TgwRoutesWalker wlk = new TgwRoutesWalker(tgwMap);
                for (AwsRoute r : routes) {
                    if (r.getDstResourceType() == AwsResourceType.TGW) {
                        wlk.propagateTransitGatewayRoutes(vpcId, r);
                    }
                }
                // Derived routes are appended after the disjoint step and are not passed through
                // disjointRoutes themselves.
                routes.addAll(wlk.getRoutes());

                for (AwsRoute6 r : routes6) {
                    if (r.getDstResourceType() == AwsResourceType.TGW) {
                        wlk.propagateTransitGatewayRoutesIpv6(vpcId, r);
                    }
                }
                routes6.addAll(wlk.getRoutes6());
            }
            vpcRouteListMap.put(vpcId, routes);
            vpcIpv6RouteListMap.put(vpcId, routes6);
            routesCnt += routes.size();
            routes6Cnt += routes6.size();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Routes: vpcId=%s routes_cnt=%d routes6_cnt=%d",
                        vpcId, routes.size(), routes6.size()));
            }
        }
        log.info(String.format("tgw_cnt=%d routes_cnt=%d routes6_cnt=%d",
                tgwMap.size(), routesCnt, routes6Cnt));
        // Replaces the context's route maps as a whole, so VPCs absent from this sync lose their
        // routes.
        context.setVpcRoutes(vpcRouteListMap);
        context.setVpcIpv6Routes(vpcIpv6RouteListMap);
    }

    /**
     * Collects transit gateways from every client into one map by gateway ID. A gateway seen by
     * several accounts gets the union of their route table maps, and a later client overwrites
     * route tables with the same ID.
     */
    private Map<String, TransitGateway> syncTransitGateways() {
        final Map<String, TransitGateway> tgwMap = new HashMap<>();
        forEach((c) -> {
            assertNotClosed();
            Map<String, TransitGateway> map = c.syncTransitGateways();
            if (map.isEmpty()) {
                return;
            }
            synchronized (tgwMap) {
                // merge route tables of the same transit gateway seen from several clients
                for (TransitGateway v : map.values()) {
                    TransitGateway tgw = tgwMap.get(v.getId());
                    if (tgw == null) {
                        tgwMap.put(v.getId(), v);
                    } else {
                        tgw.getRouteTableMap().putAll(v.getRouteTableMap());
                    }
                }
            }
        });
        return tgwMap;
    }

    /**
     * Logs one line per client that has any groups, streams or queues, counting the monitored,
     * scheduled and enabled ones. Clients with none are left out to keep the log short.
     */
    private void logClientsStat() {
        if (log.isInfoEnabled()) {
            clientMap.values().forEach((c) -> {
                if (c.getFlowLogGroups().size() > 0
                        || c.getKinesisStreams().size() > 0
                        || c.getSqsConsumers().size() > 0) {
                    int groupsEnabled = 0;
                    int streamsEnabled = 0;
                    int sqsEnabled = 0;
                    for (final CwlGroupEntity g : c.getFlowLogGroups().values()) {
                        if (g.isMonitored()) {
                            groupsEnabled++;
                        }
                    }
                    for (final KinesisStreamConfig ks : c.getKinesisStreams().values()) {
                        if (ks.isScheduled()) {
                            streamsEnabled++;
                        }
                    }
                    for (final SqsConsumerConfig sqs : c.getSqsConsumers().values()) {
                        if (sqs.isEnabled()) {
                            sqsEnabled++;
                        }
                    }
                    log.info(String.format("%s c_cwl_groups=%d c_cwl_groups_enabled=%d c_streams=%d c_streams_enabled=%d c_sqs=%d c_sqs_enabled=%d s3_buckets=%d",
                            c.getId(), c.getFlowLogGroups().size(), groupsEnabled,
                            c.getKinesisStreams().size(), streamsEnabled,
                            c.getSqsConsumers().size(), sqsEnabled,
                            c.getS3FlowLogs().size()));
                }
            });
        }
    }

    /**
     * Reads SQS rows in the layout that syncSqs exports and applies the enabled flag in parallel.
     * A bad row only logs a warning.
     */
    public void configureQueues(List<DataRecordDto> sqsRecords) {
        sqsRecords.parallelStream().forEach((r) -> {
            try {
                configureSqs(r);
            } catch (Exception e) {
                log.warn("SQS configure problem: " + r, e);
            }
        });
    }

    /**
     * Columns: 0 account, 1 user, 2 region, 3 queue name, 5 enabled. Column 4, the bucket summary,
     * is not read. The user column does not affect the lookup.
     */
    private void configureSqs(DataRecordDto r) {
        String[] values = r.getStringValues();
        String sqsName = values[3];
        Key k = new Key(values[0], values[1], values[2]);
        AwsClient client = clientMap.get(k);
        if (client == null) {
            log.warn(k + ": AwsClient not found for SQS " + sqsName);
            // The reported ARN is rebuilt from the key ID. For region eu-west-1, account 111 and
            // queue q it reads arn:aws:sqs:eu-west-1:111:q.
            logService.warn(401, "aws.vpc.sqs.no.credentials", new Object[]{"arn:aws:sqs:" + k.toID() + sqsName});
            return;
        }
        // Only "1" enables; any other value, including null, disables.
        boolean enabled = "1".equals(values[5]);
        client.configureSqsConsumer(sqsName, enabled);
    }

    /**
     * Schedules every enabled consumer on the shared executor and rate controller, cancels
     * disabled ones, and returns how many were scheduled. A failed schedule is reported with 500
     * and not counted.
     */
    public int scheduleSqsConsumers() {
        AtomicInteger cntScheduled = new AtomicInteger();
        forEach((c) -> c.getSqsConsumers().forEach((sqsName, conf) -> {
            assertNotClosed();
            if (conf.isEnabled()) {
                try {
                    c.scheduleSqsConsumer(sqsName, conf, executor, rateController, this);
                    cntScheduled.getAndIncrement();
                } catch (Exception e) {
                    // A failure caused by close ends the task instead of being reported as a start
                    // failure.
                    assertNotClosed();
                    log.warn("SQS consumer schedule failed", e);
                    logService.warn(500, "aws.vpc.sqs.start.failed", new Object[]{c.getId(), sqsName, e});
                }
            } else {
                c.cancelSqsConsumer(sqsName, conf);
            }
        }));
        return cntScheduled.get();
    }

    /**
     * Reads stream rows in the layout syncStreams exports and applies them in parallel; each bad
     * row only logs a warning.
     */
    public void configureKinesisStreams(List<DataRecordDto> streamRecords) {
        streamRecords.parallelStream().forEach((r) -> {
            try {
                configureKinesisStream(r);
            } catch (Exception e) {
                log.warn("Kinesis stream configuration problem: " + r, e);
            }
        });
    }

    /**
     * Columns: 0 account, 1 user, 2 region, 3 stream, 4 enhanced fan-out, 5 subscribe; only "1"
     * counts as true.
     */
    private void configureKinesisStream(DataRecordDto r) {
        String[] values = r.getStringValues();
        Key k = new Key(values[0], values[1], values[2]);
        AwsClient client = clientMap.get(k);
        if (client == null) {
            log.warn(k + ": AwsClient not found for Kinesis Stream " + values[3]);
            return;
        }
        String streamName = values[3];
        boolean fanOut = "1".equals(values[4]);
        boolean subscribe = "1".equals(values[5]);
        client.configureKinesisStream(streamName, fanOut, kclMetricsLevel, subscribe);
    }

    /**
     * Starts the consumer of every scheduled stream, cancels the rest, and returns how many were
     * started.
     */
    public int scheduleKinesisStreams() {
        AtomicInteger cntScheduled = new AtomicInteger();
        forEach((c) -> c.getKinesisStreams().forEach((streamName, conf) -> {
            assertNotClosed();
            if (conf.isScheduled()) {
                c.scheduleKinesisStreamConsumer(streamName, conf);
                cntScheduled.getAndIncrement();
            } else {
                c.cancelKinesisStreamConsumer(streamName, conf);
            }
        }));
        return cntScheduled.get();
    }

    /**
     * Applies group rows sequentially in the layout syncFlowLogs exports; problems are logged only
     * at debug level.
     */
    public void configureCWLGroups(final List<DataRecordDto> groupRecords) {
        groupRecords.forEach((r) -> {
            try {
                configureCWLGroup(r);
            } catch (Exception e) {
                log.debug("CWL group configuration problem: " + r, e);
            }
        });
    }

    /**
     * Sets the monitored flag from column 5 and creates the group entry when the client does not
     * know it yet, taking the subscription ARN from column 4. A monitored group whose subscription
     * feeds a Kinesis stream that is already scheduled here is switched back off and reported with
     * 409.
     */
    private void configureCWLGroup(DataRecordDto r) {
        String[] values = r.getStringValues();
        Key k = new Key(values[0], values[1], values[2]);
        String groupName = values[3];
        AwsClient client = clientMap.get(k);
        if (client == null) {
            log.warn(k + ": AwsClient not found for CWL group " + groupName);
            return;
        }
        CwlGroupEntity lg = client.getFlowLogGroups().get(groupName);
        if (lg == null) {
            // New entries get the subscription ARN from the row, while known entries keep the one
            // the client found.
            lg = new CwlGroupEntity(groupName, 0);
            lg.setSubscriptionArn(values[4]);
            client.getFlowLogGroups().put(groupName, lg);
        }
        lg.setMonitored("1".equals(values[5]));
        // The check runs only for monitored groups with a subscription, and resolves the stream's
        // client by the ARN's account and region.
        if (lg.isMonitored() && StringUtils.isNotEmpty(lg.getSubscriptionArn())) {
            Arn arn = Arn.fromString(lg.getSubscriptionArn());
            Key streamKey = kinesisArnToKey(arn);
            if (streamKey != null) {
                AwsClient streamClient = clientMap.get(streamKey);
                if (streamClient != null) {
                    String streamName = arn.resource().resource();
                    if (StringUtils.isNotEmpty(streamName)) {
                        final KinesisStreamConfig conf = streamClient.getKinesisStreams().get(streamName);
                        if (conf != null && conf.isScheduled()) {
                            // Monitoring is turned off, so the group is not read directly while
                            // its stream's consumer is scheduled.
                            lg.setMonitored(false);
                            logService.warn(409, "aws.vpc.cwl.subscribed",
                                    new Object[]{streamKey.region, streamKey.account, groupName, lg.getSubscriptionArn()});
                        }
                    }
                }
            }
        }
    }

    /**
     * True as soon as any client has any monitored group; it stops at the first match.
     */
    public boolean hasMonitoredCWLGroups() {
        return clientMap.values().stream()
                .anyMatch(client -> client.getFlowLogGroups().values().stream()
                        .anyMatch(CwlGroupEntity::isMonitored));
    }

    public int getMonitoredCwlGroupsCount() {
        int cntMonitored = 0;
        for (AwsClient c : clientMap.values()) {
            for (CwlGroupEntity g : c.getFlowLogGroups().values()) {
                if (g.isMonitored()) {
                    cntMonitored++;
                }
            }
        }
        return cntMonitored;
    }

    /**
     * Builds whitelist records from the instances, NAT gateways and VPC endpoints of each client
     * that has interfaces. It then adds one record per interface address not yet covered, keyed by
     * VPC and IP. It needs the interface map from the last sync with interfaces and clears it at
     * the end.
     */
    public List<WLRecord> buildWLRecords() {
        final List<WLRecord> wlRecords = Collections.synchronizedList(new ArrayList<>());

        forEach(c -> {
            // Clients without interfaces add nothing, not even instances.
            if (c.isEmptyEni()) {
                if (log.isDebugEnabled()) {
                    log.debug(c.getId() + " skip WL update, no ENIs");
                }
                return;
            }
            // The three steps fail independently, so one failing lookup does not drop the records
            // of the others.
            try {
                c.addInstances(wlRecords);
            } catch (Exception e) {
                log.warn(c.getId() + " instances add failed", e);
            }

            try {
                // netIfMap is null here when the last sync ran without interfaces.
                c.addNatGateways(netIfMap, wlRecords);
            } catch (Exception e) {
                log.warn(c.getId() + " nat gateway add failed", e);
            }

            try {
                c.addVpcEndpoints(netIfMap, wlRecords);
            } catch (Exception e) {
                log.warn(c.getId() + " vpc endpoints add failed", e);
            }

        });

        // Sorted by instance ID and then IP address before the duplicate check; interface records
        // added below come after the sorted part.
        wlRecords.sort((r1, r2) -> {
            int cmp = r1.getInstanceId().compareTo(r2.getInstanceId());
            return cmp != 0 ? cmp : r1.getIpAddress().compareTo(r2.getIpAddress());
        });

        // The returned map is consulted only for its keys from VpcUtils.toWLKey(vpcId, ip), to
        // skip addresses that are already present.
        final Map<String, WLRecord> recordMap = VpcUtils.markDuplicateWLRecords(wlRecords);
        if (netIfMap != null) {
            netIfMap.forEach((final String k, final AwsNetworkInterface v) -> {
                final String vpcId = v.vpcId();
                // Interfaces without a VPC cannot form a key and are skipped.
                if (StringUtils.isEmpty(vpcId)) {
                    return;
                }
                final String ipv4Addr = v.ipv4Address();
                final String ipv4PublicAddr = v.ipv4PublicAddress();
                final String name = v.name();
                if (ipv4Addr != null) {
                    // The interface ID stands in the instance ID column for these rows.
                    if (!recordMap.containsKey(VpcUtils.toWLKey(vpcId, ipv4Addr))) {
                        wlRecords.add(new WLRecord()
                                .setAccount(v.account())
                                .setIpv4(true)
                                .setIpAddress(ipv4Addr)
                                .setIpv4PublicAddress(ipv4PublicAddr)
                                .setInstanceId(k)
                                .setInstanceName(name)
                                .setRegion(v.region())
                                .setOwnerId(v.ownerId())
                                .setVpcId(vpcId)
                                .setActive(true));
                    }
                }

                // Each IPv6 address gets its own record and carries the interface's public IPv4
                // address.
                List<String> ipv6Addresses = v.ipv6Addresses();
                if (ipv6Addresses != null) {
                    ipv6Addresses.forEach((final String a) -> {
                        if (!recordMap.containsKey(VpcUtils.toWLKey(vpcId, a))) {
                            wlRecords.add(new WLRecord()
                                    .setAccount(v.account())
                                    .setIpv4(false)
                                    .setIpAddress(a)
                                    .setIpv4PublicAddress(ipv4PublicAddr)
                                    .setInstanceId(k)
                                    .setInstanceName(name)
                                    .setRegion(v.region())
                                    .setOwnerId(v.ownerId())
                                    .setVpcId(vpcId)
                                    .setActive(true));
                        }
                    });
                }

            });
            // Clearing the map means a second call without a new interface sync logs the error
            // below and returns client records only.
            netIfMap = null;
        } else {
            log.error("Network Interfaces map isn't initialized");
        }
        return wlRecords;
    }

    /**
     * Returns a cached address when there is one. Otherwise it asks every client of the flow log's
     * account in parallel. If none knows the VPC, it records the VPC as unknown, maps the
     * interface to the default VPC entity, and returns the default exporter address.
     */
    @Override
    public int getExpIP(final VpcFlowLog flowLog) {
        final Integer cachedExpIp = getExpIPFromCache(flowLog);
        if (cachedExpIp != null) {
            return cachedExpIp;
        }

        final AtomicReference<Integer> expIpRef = new AtomicReference<>();
        // Bounds "" and "~" span every region of the account: "~" sorts after the lowercase
        // letters, digits and hyphens of region names, and the upper bound is exclusive.
        clientMap.subMap(new Key(flowLog.getAccountId(), null, ""), new Key(flowLog.getAccountId(), null, "~"))
                .entrySet().parallelStream().anyMatch(e -> {
            Integer expIp = e.getValue().findExpIP(flowLog);
            if (expIp != null) {
                expIpRef.set(expIp);
                return true;
            }
            return false;
        });

        if (expIpRef.get() != null) {
            return expIpRef.get();
        }
        if (flowLog.getVpcId() != null) {
            context.putUnknownVpc(flowLog.getVpcId(), null, null);
        }
        if (flowLog.getNetworkInterfaceId() != null) {
            context.putEniVpc(flowLog.getNetworkInterfaceId(), VpcEntity.defaultVpcEntity());
        }
        log.info(flowLog.getVpcId() + ":" + flowLog.getNetworkInterfaceId() + " vpc not found, use default one");
        return DEFAULT_EXPORTER_ADDRESS;
    }

    /**
     * Sets the status first, so that running tasks stop at their next assertNotClosed. The clients
     * are closed before the pools are shut down, because forEach still needs clientPool. Shutdown
     * does not wait for running tasks.
     */
    @Override
    public void close() {
        status = CLOSED;
        forEach(AwsClient::close);
        s3RegionQualifier.close();
        toBeClosed.forEach((c) -> IoUtils.closeQuietly(c, null));
        toBeClosed.clear();
        executor.shutdown();
        clientPool.shutdown();
    }

    public boolean isClosed() {
        return status == CLOSED;
    }

    /**
     * AgentClosedException is thrown from pool tasks and turned into NfiException by
     * parallelForEach once all tasks end.
     */
    private void assertNotClosed() throws AgentClosedException {
        if (isClosed()) {
            throw new AgentClosedException();
        }
    }

    /**
     * Finds the client by the object's account and region. The parser falls back to the one of the
     * bucket's S3 flow log entry when none is given. Returns null when no client matches.
     */
    @Override
    public FlowLogExporter<VpcFlowLog> getLogExporter(S3ObjectEntity obj, ILogParser parser) {
        Key k = new Key(obj.getAccount(), null, obj.getRegion());
        AwsClient c = clientMap.get(k);
        if (c == null) {
            log.warn("Client not found for s3 object: " + obj);
            return null;
        }
        if (parser == null) {
            S3FlowLogEntity fl = c.getS3FlowLogs().get(obj.getBucketName());
            if (fl != null) {
                parser = fl.getParser();
            }
        }
        // The parser stays null if none was given and the bucket has no flow log entry.
        return new VpcFlowLogExporter(exporterWrapper, c, null, obj.getAccount(), parser);
    }

    /**
     * Flags are exported as "1"/"0", the values the configure methods compare with "1".
     */
    private static String toString(boolean v) {
        return v ? "1" : "0";
    }

    /**
     * For example region us-east-1, account 111 and stream s give "us-east-1:111:s"; the same
     * format is used for SQS IDs.
     */
    private static String getStreamID(Key k, String streamName) {
        return k.toID() + streamName;
    }

    private static String getSqsID(Key k, String sqsName) {
        return k.toID() + sqsName;
    }

    /**
     * Arn.accountId and region are Optionals, so get throws on a missing part; that failure is
     * caught and becomes null.
     */
    private static Key kinesisArnToKey(final Arn arn) {
        try {
            return "kinesis".equals(arn.service()) ? arnToKey(arn) : null;
        } catch (Exception e) {
            log.debug("kinesis arn to key exception: " + arn, e);
        }
        return null;
    }

    private static Key sqsArnToKey(final Arn arn) {
        try {
            return "sqs".equals(arn.service()) ? arnToKey(arn) : null;
        } catch (Exception e) {
            log.debug("sqs arn to key exception: " + arn, e);
        }
        return null;
    }

    /**
     * The userName is null because ARNs do not carry it; lookups still match since Key equality
     * ignores it.
     */
    private static Key arnToKey(final Arn arn) {
        return new Key(arn.accountId().get(), null, arn.region().get());
    }

    /**
     * Runs the action on every client in parallel on clientPool and blocks until all are done.
     */
    public void forEach(final Consumer<AwsClient> action) {
        parallelForEach(clientPool, clientMap.values(), action);
    }

    private <E> void parallelForEach(Collection<E> col, final Consumer<? super E> action) {
        parallelForEach(clientPool, col, action);
    }

    /**
     * Runs action for every element on exec and blocks until all have finished. A single element
     * runs on the caller thread, and an empty collection returns at once because the latch starts
     * at zero. Each failure is logged. The first failure is rethrown as NfiException only after
     * all tasks ended, so one failing element never stops the others. An interrupt ends the wait
     * early with an NfiException while tasks may still be running.
     */
    private static <E> void parallelForEach(ExecutorService exec, Collection<E> col, final Consumer<? super E> action) {

        // With one element no task is handed to the pool; an exception then propagates directly
        // instead of being wrapped.
        if (col.size() == 1) {
            action.accept(col.iterator().next());
            return;
        }

        CountDownLatch doneSignal = new CountDownLatch(col.size());
        AtomicReference<Throwable> excRef = new AtomicReference<>();

        for (E e : col) {
            exec.execute(() -> {
                try {
                    action.accept(e);
                } catch (Throwable t) {
                    // compareAndSet keeps only the first failure; later ones are only logged.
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
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before throwing, so callers can still see it.
            throw new NfiException("forEach interrupted", e);
        }
        if (excRef.get() != null) {
            throw new NfiException(excRef.toString(), excRef.get());
        }
    }

    /**
     * Client identity by account and region. userName rides along for display and export only.
     * account and region must be non-null, because equals and hashCode dereference them.
     */
    private static class Key {
        final String account;
        final String userName;
        final String region;

        private Key(String account, String userName, String region) {
            this.account = account;
            this.userName = userName;
            this.region = region;
        }

        /**
         * For region eu-west-1 and account 111 the ID is "eu-west-1:111:", to which queue and
         * stream names are appended.
         */
        public String toID() {
            return region + ":" + account + ":";
        }

        @Override
        public String toString() {
            return "account=" + account + " user=" + userName + " region=" + region;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            // userName is not part of the key identity
            return account.equals(key.account) && region.equals(key.region);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so HashMap lookups in keyMap agree
            // with it.
            int result = account.hashCode();
            result = 31 * result + region.hashCode();
            return result;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings and, in build, resolves credentials, creates the clients and both pools. A
     * build that fails closes everything it created.
     */
    public static class Builder {
        private String masterAccount;
        /**
         * Compares the same fields as Key.equals, so TreeMap lookups and HashMap lookups treat
         * keys alike.
         */
        private final TreeMap<Key, AwsClient> clientMap = new TreeMap<>((left, right) -> {
            int cmp = left.account.compareTo(right.account);
            return cmp != 0 ? cmp : left.region.compareTo(right.region);
        });

        private final Collection<AutoCloseable> toBeClosed = new ArrayList<>();
        /**
         * First credentials seen per account with their region, handed to S3RegionQualifier;
         * filled from parallel tasks under its own lock.
         */
        private final Map<String, AwsCredProvider> accountCredentialsMap = new HashMap<>();
        private VpcContext context;
        private IpfixExporterWrapper exporterWrapper;
        private ILogService logService;
        private MetricsLevel kclMetricsLevel;
        private int sessionDuration;
        private List<AwsProfile> profiles;
        private Collection<ExternalRole> roles;
        private int s3Concurrency;
        private ThreadPoolExecutor executor;
        private ExecutorService clientPool;

        public Builder setContext(VpcContext context) {
            this.context = context;
            return this;
        }

        public Builder setExporterWrapper(IpfixExporterWrapper exporterWrapper) {
            this.exporterWrapper = exporterWrapper;
            return this;
        }

        public Builder setLogService(ILogService logService) {
            this.logService = logService;
            return this;
        }

        public Builder setKclMetricsLevel(MetricsLevel kclMetricsLevel) {
            this.kclMetricsLevel = kclMetricsLevel;
            return this;
        }

        public Builder setSessionDuration(int sessionDuration) {
            this.sessionDuration = sessionDuration;
            return this;
        }

        public Builder setProfiles(List<AwsProfile> profiles) {
            this.profiles = profiles;
            return this;
        }

        public Builder setRoles(Collection<ExternalRole> roles) {
            this.roles = roles;
            return this;
        }

        public Builder setS3Concurrency(int s3Concurrency) {
            this.s3Concurrency = s3Concurrency;
            return this;
        }

        /**
         * s3Concurrency must be at least 1 and context, exporter wrapper, log service and metrics
         * level must be set. Without profiles the instance role is used, together with any
         * external roles to assume; otherwise each profile's static keys are used.
         */
        public AwsClientCollection build() {
            if (s3Concurrency < 1) {
                throw new IllegalArgumentException("Invalid s3 concurrency value: " + s3Concurrency);
            }
            if (context == null
                    || exporterWrapper == null
                    || logService == null
                    || kclMetricsLevel == null) {
                throw new NullPointerException("Some required fields are null");
            }
            try {
                if (CollectionUtils.isEmpty(profiles)) {
                    final InstanceProfileCredentialsProvider credProvider = InstanceProfileCredentialsProvider.create();
                    AwsCredentials cred = null;
                    try {
                        // Resolving once checks that instance credentials exist before any client
                        // is built; on failure the provider is closed and an
                        // IllegalArgumentException follows.
                        cred = credProvider.resolveCredentials();
                    } catch (Exception e) {
                        log.info("Instance credentials load failed: " + e);
                        IoUtils.closeQuietly(credProvider, null);
                    }
                    if (cred == null) {
                        throw new IllegalArgumentException("AWS credentials aren't provided or instance IAM role isn't set");
                    }
                    masterAccount = initRoles(credProvider, sessionDuration, roles);
                } else {
                    masterAccount = initProfiles(profiles);
                }
                // Fixed pool of s3Concurrency threads; extra tasks wait in the unbounded queue.
                executor = new ThreadPoolExecutor(s3Concurrency, s3Concurrency, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                // The core size equals the client count, and the SynchronousQueue hands each task
                // straight to a thread, creating one when none is idle, so a fan-out runs all
                // clients at once. Threads above the core size end after 60 idle seconds.
                clientPool = new ThreadPoolExecutor(clientMap.size(), Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
                return new AwsClientCollection(this);
            } catch (Throwable t) {
                // Shuts down pools and closes clients and tracked resources built so far before
                // rethrowing.
                cancel();
                throw t;
            }
        }

        /**
         * Adds the clients of the instance role's account, then assumes each external role in
         * parallel and adds the clients of the account it reaches. A role that fails is reported
         * with 401 and skipped. Returns the instance account as master.
         */
        private String initRoles(AwsCredentialsProvider cred, int sessionDuration, Collection<ExternalRole> roles) {
            final StsClient stsClient = StsClient.builder().credentialsProvider(cred).build();
            // Kept open until close because every assume-role provider refreshes its credentials
            // through this client.
            toBeClosed.add(stsClient);
            final GetCallerIdentityResponse id = stsClient.getCallerIdentity();
            log.info("Instance role arn=" + id.arn());
            // A synchronized view over the same TreeMap, so parallel addAccount calls fill
            // clientMap itself.
            final Map<Key, AwsClient> syncClientMap = Collections.synchronizedMap(clientMap);
            addAccount(cred, null, id, syncClientMap);

            if (CollectionUtils.isNotEmpty(roles)) {
                // One random session name is shared by all roles assumed in this build.
                String sessionName = "EDFN_" + UUID.randomUUID().toString();
                log.info("Assume roles: cnt=" + roles.size() + " sessionName=" + sessionName);
                ExecutorService exec = Executors.newCachedThreadPool();
                try {
                    parallelForEach(exec, roles, (r) -> {
                        try {
                            AwsCredentialsProvider assumeRoleCred = StsAssumeRoleCredentialsProvider
                                    .builder()
                                    .refreshRequest(AssumeRoleRequest
                                            .builder()
                                            .roleArn(r.getRoleArn())
                                            .roleSessionName(sessionName)
                                            .externalId(r.getExternalId())
                                            .durationSeconds(sessionDuration)
                                            .build())
                                    .stsClient(stsClient)
                                    .build();

                            // A caller identity call with the assumed credentials proves the role
                            // works and gives its account and ARN. This short-lived client is
                            // closed at once.
                            try (StsClient stsClient2 = StsClient.builder().credentialsProvider(assumeRoleCred).build()) {
                                final GetCallerIdentityResponse roleId = stsClient2.getCallerIdentity();
                                log.info("Assume role arn=" + r.getRoleArn() + (r.getExternalId() != null ? " externalId=*" : ""));
                                addAccount(assumeRoleCred, null, roleId, syncClientMap);
                            }
                        } catch (Exception e) {
                            logService.warn(401, "aws.vpc.assume.role.failed", new Object[]{r.getRoleArn(), e});
                        }
                    });
                } finally {
                    exec.shutdown();
                }
            }
            return id.account();
        }

        /**
         * Builds clients for each static profile in parallel, reporting failed profiles with 401.
         * The first profile's account becomes master; if that profile failed, the smallest account
         * in clientMap is used. Fails when no profile produced a client.
         */
        private String initProfiles(List<AwsProfile> profiles) {
            if (CollectionUtils.isEmpty(profiles)) {
                throw new IllegalArgumentException("No AWS credentials");
            }

            final Map<Key, AwsClient> syncClientMap = Collections.synchronizedMap(clientMap);
            final AwsProfile firstProfile = profiles.get(0);
            final AtomicReference<String> masterAccount = new AtomicReference<>();
            final ExecutorService exec = Executors.newCachedThreadPool();

            try {
                parallelForEach(exec, profiles, (p) -> {
                    try {
                        AwsCredentialsProvider profileCred = StaticCredentialsProvider.create(
                                AwsBasicCredentials.create(p.getAccessKeyId(), new String(p.getSecretAccessKey())));

                        // The STS client uses the profile's region, which addAccount also applies
                        // to the EC2 client.
                        try (StsClient stsClient = StsClient.builder().region(p.getRegion()).credentialsProvider(profileCred).build()) {
                            final GetCallerIdentityResponse id = stsClient.getCallerIdentity();
                            log.info("profile=" + p.getName() + " arn=" + id.arn());
                            // Compared by identity, so only the list's first element sets the
                            // master.
                            if (p == firstProfile) {
                                masterAccount.set(id.account());
                            }
                            addAccount(profileCred, p.getRegion(), id, syncClientMap);
                        }
                    } catch (Exception e) {
                        logService.warn(401, "aws.vpc.profile.failed", new Object[]{p.getName(), e});
                    }
                });
            } finally {
                exec.shutdown();
            }

            log.info("Master account: " + masterAccount.get());
            if (clientMap.isEmpty()) {
                throw new IllegalArgumentException("All credentials are invalid");
            }
            return StringUtils.isNotEmpty(masterAccount.get()) ? masterAccount.get() : clientMap.firstKey().account;
        }

        /**
         * Creates one client per region listed by EC2 for the identity's account, unless that
         * account and region already has one from other credentials. Duplicates are logged and
         * reported once with 409. The provider is tracked for closing when it backs at least one
         * client, and closed on failure when it backs none.
         */
        private void addAccount(AwsCredentialsProvider cred, Region region,
                                GetCallerIdentityResponse id, Map<Key, AwsClient> syncClientMap) {
            // The resource part of the caller ARN serves as the user name for all of this
            // identity's clients.
            final String userName = Arn.fromString(id.arn()).resource().resource();
            boolean init = false;
            boolean duplicateAccount = false;
            final Ec2ClientBuilder bld = Ec2Client.builder().credentialsProvider(cred);
            // With a null region, the SDK resolves the region for the EC2 call itself.
            if (region != null) {
                bld.region(region);
            }
            try (Ec2Client ec2Client = bld.build()) {
                synchronized (accountCredentialsMap) {
                    accountCredentialsMap.putIfAbsent(id.account(), new AwsCredProvider(cred, region));
                }
                // The region list comes from the account itself, so the clients cover exactly the
                // regions EC2 reports for these credentials.
                List<software.amazon.awssdk.services.ec2.model.Region> regions = ec2Client.describeRegions().regions();
                for (software.amazon.awssdk.services.ec2.model.Region r : regions) {
                    Key clientKey = new Key(id.account(), userName, r.regionName());
                    // The containsKey check avoids building most duplicates, and putIfAbsent
                    // catches the ones a parallel task added in between; the losing client is
                    // closed.
                    if (!syncClientMap.containsKey(clientKey)) {
                        if (log.isTraceEnabled()) {
                            log.trace("New AwsClient instance: " + clientKey);
                        }
                        AwsClient client = new AwsClient(clientKey.toID(), clientKey.account,
                                logService, context, r.regionName(), cred);
                        AwsClient prevClient = syncClientMap.putIfAbsent(clientKey, client);
                        if (prevClient != null) {
                            log.warn("Duplicate accounts: " + clientKey);
                            duplicateAccount = true;
                            client.close();
                        } else {
                            init = true;
                        }
                    } else {
                        log.warn("Duplicate accounts: " + clientKey);
                        duplicateAccount = true;
                    }
                }
            } catch (Throwable e) {
                // A provider that backs no client is closed here, since nothing will track it.
                if (!init) {
                    IoUtils.closeIfCloseable(cred, null);
                }
                throw e;
            } finally {
                // Providers in use are closed later through toBeClosed; the lock is needed because
                // several accounts are added in parallel.
                if (init && cred instanceof AutoCloseable) {
                    synchronized (toBeClosed) {
                        toBeClosed.add((AutoCloseable) cred);
                    }
                }
                if (duplicateAccount) {
                    logService.warn(409, "aws.vpc.duplicate.account", new Object[]{id.account()});
                }
            }
        }

        /**
         * Shuts down both pools when they exist and closes every client and tracked resource,
         * ignoring close failures so that cleanup continues.
         */
        private void cancel() {
            if (clientPool != null) {
                clientPool.shutdown();
            }
            if (executor != null) {
                executor.shutdown();
            }
            clientMap.forEach((k, c) -> IoUtils.closeQuietly(c, null));
            toBeClosed.forEach((c) -> IoUtils.closeQuietly(c, null));
        }

    }

}
