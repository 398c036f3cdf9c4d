/*
 * Wraps one AWS account and region. It builds EC2 and CloudWatch Logs clients in the constructor
 * and creates the S3, SQS, Kinesis, DynamoDB and CloudWatch clients only on first use. The sync
 * methods walk VPCs, network interfaces, routes, peerings and transit gateways and store what they
 * find in the VpcContext inherited from AwsExporterAware; getExpIP reads that context and falls
 * back to EC2 lookups to find a flow log's exporter address. Calls must run in order: syncVpc sets
 * vpcCount, which gates syncNetworkInterfaces, whose eniCount in turn gates route, peering,
 * transit gateway and flow log discovery. SQS and Kinesis consumers are started and stopped per
 * queue or stream name, and close() marks the client closed, stops every consumer and closes every
 * client it created.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.aws.entity.AwsNetworkInterface;
import com.lanvovel.updater.agent.aws.entity.AwsResourceType;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.CwlGroupEntity;
import com.lanvovel.updater.agent.aws.entity.GroupStreamPair;
import com.lanvovel.updater.agent.aws.entity.KinesisStreamConfig;
import com.lanvovel.updater.agent.aws.entity.KinesisStreamConsumer;
import com.lanvovel.updater.agent.aws.entity.S3FlowLogEntity;
import com.lanvovel.updater.agent.aws.entity.SqsConsumerConfig;
import com.lanvovel.updater.agent.aws.entity.TgwRouteTable;
import com.lanvovel.updater.agent.aws.entity.TransitGateway;
import com.lanvovel.updater.agent.aws.entity.VpcEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;
import com.lanvovel.updater.agent.aws.entity.VpcPeering;
import com.lanvovel.updater.agent.aws.entity.VpcRouteTable;
import com.lanvovel.updater.agent.aws.entity.WLRecord;
import com.lanvovel.updater.agent.aws.kinesis.KinesisStateListener;
import com.lanvovel.updater.agent.aws.s3.IFlowLogExporterProvider;
import com.lanvovel.updater.agent.aws.s3.IRateController;
import com.lanvovel.updater.agent.aws.s3.S3FlowLogsConsumer;
import com.lanvovel.updater.agent.aws.s3.S3ObjectConsumer;
import com.lanvovel.updater.agent.aws.s3.SqsConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchAsyncClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogStreamsRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeSubscriptionFiltersRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.LogStream;
import software.amazon.awssdk.services.cloudwatchlogs.model.ResourceNotFoundException;
import software.amazon.awssdk.services.cloudwatchlogs.model.SubscriptionFilter;
import software.amazon.awssdk.services.cloudwatchlogs.paginators.DescribeLogStreamsIterable;
import software.amazon.awssdk.services.dynamodb.DynamoDbAsyncClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeTransitGatewayAttachmentsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.FlowLog;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.LogDestinationType;
import software.amazon.awssdk.services.ec2.model.NatGateway;
import software.amazon.awssdk.services.ec2.model.NatGatewayState;
import software.amazon.awssdk.services.ec2.model.NetworkInterface;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RouteState;
import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.SearchTransitGatewayRoutesRequest;
import software.amazon.awssdk.services.ec2.model.State;
import software.amazon.awssdk.services.ec2.model.TransitGatewayAssociationState;
import software.amazon.awssdk.services.ec2.model.TransitGatewayAttachment;
import software.amazon.awssdk.services.ec2.model.TransitGatewayAttachmentResourceType;
import software.amazon.awssdk.services.ec2.model.TransitGatewayRoute;
import software.amazon.awssdk.services.ec2.model.TransitGatewayRouteState;
import software.amazon.awssdk.services.ec2.model.Vpc;
import software.amazon.awssdk.services.ec2.model.VpcEndpoint;
import software.amazon.awssdk.services.ec2.model.VpcPeeringConnection;
import software.amazon.awssdk.services.ec2.model.VpcPeeringConnectionStateReasonCode;
import software.amazon.awssdk.services.ec2.paginators.DescribeTransitGatewayAttachmentsIterable;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Event;
import software.amazon.awssdk.services.s3.model.GetBucketNotificationConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketNotificationConfigurationResponse;
import software.amazon.awssdk.services.s3.model.QueueConfiguration;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.utils.IoUtils;
import software.amazon.kinesis.common.ConfigsBuilder;
import software.amazon.kinesis.common.KinesisClientUtil;
import software.amazon.kinesis.coordinator.Scheduler;
import software.amazon.kinesis.coordinator.WorkerStateChangeListener;
import software.amazon.kinesis.metrics.CloudWatchMetricsFactory;
import software.amazon.kinesis.metrics.MetricsLevel;
import software.amazon.kinesis.processor.ShardRecordProcessorFactory;
import software.amazon.kinesis.retrieval.RetrievalConfig;
import software.amazon.kinesis.retrieval.polling.PollingConfig;

/**
 * Identity is the id alone (see equals and hashCode), so two instances built with the same id
 * count as equal as set members or map keys, even if their account or region differ.
 */
public final class AwsClient extends AwsExporterAware implements AutoCloseable {
    private static final Log log = LogFactory.getLog(AwsClient.class);

    /**
     * Lifecycle values for status: INIT while the constructor runs, STARTED once both eager
     * clients exist, and CLOSED once close() begins; only CLOSED is ever tested, through
     * isClosed().
     */
    private static final int INIT = 1;
    private static final int STARTED = 2;
    private static final int CLOSED = 3;
    /**
     * KCL application name passed to ConfigsBuilder for every stream, so all stream consumers of
     * this client share one KCL application name, which KCL also uses by default to name its
     * DynamoDB lease table.
     */
    private static final String KINESIS_CONSUMER_APP_NAME = "EDFN_KINESIS_VPC_FLOW_LOG_CONSUMER";

    /**
     * Prefix of every log line written here, the sole basis of equals/hashCode, and the owner key
     * passed to SqsConsumer and to context.putLogStream.
     */
    private final String id;
    private final String account;
    private final Region region;

    private final AwsCredentialsProvider credentials;

    // AWS SDK clients
    private final Ec2Client ec2Client;
    /**
     * Exposed through getCWLClient, so callers share this instance and it stops working once
     * close() has run.
     */
    private final CloudWatchLogsClient cwlClient;

    /**
     * Null until initS3Client or initSqsClient runs; both are written only inside synchronized
     * methods and closed only if they were created.
     */
    private S3Client s3Client;
    private SqsClient sqsClient;

    /**
     * These three are created together by initKinesis and are used only by the KCL schedulers
     * built in scheduleKinesisStreamConsumer.
     */
    private KinesisAsyncClient kinesisClient;
    private DynamoDbAsyncClient dynamoClient;
    private CloudWatchAsyncClient cwAsyncClient;

    // KCL record processor factory
    private ShardRecordProcessorFactory shardFactory;
    /**
     * Handed to each KinesisStateListener so that KCL worker state changes of a stream are
     * reported through it.
     */
    private final ILogService logService;

    /**
     * Keyed by CloudWatch Logs group name; rebuilt in place by findFlowLogDestinations and read by
     * findLogStreams. Being concurrent, it can be read through getFlowLogGroups while a refresh
     * runs.
     */
    private final Map<String, CwlGroupEntity> cwlGroupMap = new ConcurrentHashMap<>();
    /**
     * Keyed by S3 bucket name taken from the flow log destination ARN; an entry is replaced only
     * when its flow log format changes.
     */
    private final Map<String, S3FlowLogEntity> s3FlowLogMap = new ConcurrentHashMap<>();
    /**
     * Generation counter for findFlowLogDestinations: each pass raises it by one, stamps every
     * group or bucket it sees, then drops every entry left with another stamp.
     */
    private int flowLogsVersion;

    /**
     * Keyed by stream name; a config outlives its consumer, so settings stay after a stream is
     * cancelled and can be used when it is scheduled again.
     */
    private final Map<String, KinesisStreamConfig> kinesisStreams = new ConcurrentHashMap<>();
    /**
     * Keyed by SQS queue name; entries are created on demand by getSqsConsumerConfigOrDefault and
     * emptied only by close().
     */
    private final Map<String, SqsConsumerConfig> sqsConsumers = new ConcurrentHashMap<>();

    /**
     * Both counts are computed in locals and published only after a full successful pagination, so
     * a failed sync leaves the previous value. vpcCount gates syncNetworkInterfaces, and eniCount
     * gates the other syncs.
     */
    private volatile int vpcCount = 0;
    private volatile int eniCount = 0;
    private volatile int status = INIT;

    /**
     * Builds the EC2 and CloudWatch Logs clients at once; Region.of accepts any region string, so
     * a wrong name shows up only on the first AWS call.
     */
    public AwsClient(String id, String account, ILogService logService,
                     VpcContext context, String regionName,
                     AwsCredentialsProvider cred) {
        super(context);
        this.id = id;
        this.account = account;
        this.logService = logService;
        this.credentials = cred;
        this.region = Region.of(regionName);

        this.ec2Client = Ec2Client.builder()
                .region(region)
                .credentialsProvider(cred)
                .build();

        this.cwlClient = CloudWatchLogsClient.builder()
                .region(region)
                .credentialsProvider(cred)
                .build();

        log.info(id + " initialized");

        // Reached only if both builders succeeded; if one throws, no instance exists, so close()
        // never needs to handle half-built state.
        status = STARTED;
    }

    public String getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getRegion() {
        return region.id();
    }

    /**
     * True before the first successful syncNetworkInterfaces, and after any run that saw zero VPCs
     * or zero interfaces; syncRoutes, syncPeering, syncTransitGateways and findFlowLogDestinations
     * then do no AWS calls.
     */
    boolean isEmptyEni() {
        return eniCount == 0;
    }

    /**
     * Must be set before scheduleKinesisStreamConsumer, which passes it to ConfigsBuilder so KCL
     * creates the shard record processors from it.
     */
    void setShardFactory(ShardRecordProcessorFactory shardFactory) {
        this.shardFactory = shardFactory;
    }

    public CloudWatchLogsClient getCWLClient()  {
        return cwlClient;
    }

    /**
     * Idempotent lazy setup: kinesisClient alone guards all three clients because they are created
     * together. The closed check, with close() holding the same lock, keeps a client from being
     * created after close() has finished and so never closed.
     */
    private synchronized void initKinesis() {
        if (isClosed() || kinesisClient != null) {
            return;
        }
        // KinesisClientUtil lets KCL adjust the builder's HTTP client settings to what KCL expects
        // before it builds the async client.
        kinesisClient = KinesisClientUtil.createKinesisAsyncClient(KinesisAsyncClient.builder()
                .region(region)
                .credentialsProvider(credentials));
        dynamoClient = DynamoDbAsyncClient.builder()
                .region(region)
                .credentialsProvider(credentials)
                .build();
        cwAsyncClient = CloudWatchAsyncClient.builder()
                .region(region)
                .credentialsProvider(credentials)
                .build();
    }

    /**
     * Same lazy pattern as initKinesis: built once, never after close(), and under the instance
     * lock shared with close().
     */
    private synchronized void initS3Client() {
        if (isClosed() || s3Client != null) {
            return;
        }

        s3Client = S3Client.builder()
                .region(region)
                .credentialsProvider(credentials)
                .build();
    }

    /**
     * Same lazy pattern as initS3Client; scheduleSqsConsumer calls both because every SQS consumer
     * also needs S3 to fetch the objects named in its messages.
     */
    private synchronized void initSqsClient() {
        if (isClosed() || sqsClient != null) {
            return;
        }

        sqsClient = SqsClient.builder()
                .region(region)
                .credentialsProvider(credentials)
                .build();
    }

    /**
     * Pages through every VPC of the region, storing each in the context under this region, and
     * counts them into a local so a failure partway keeps the old vpcCount instead of a partial
     * one.
     */
    public void syncVpc() {
        if (isClosed()) {
            return;
        }

        try {
            int vpcCount = 0;

            for (var vpc : ec2Client.describeVpcsPaginator().vpcs()) {
                context.putVpc(vpc, region.id());
                vpcCount++;
            }

            this.vpcCount = vpcCount;
        } catch (Exception e) {
            logSyncFailed(" vpc sync failed", e);
        }
    }

    /**
     * Builds VPC id to route table from every active route. Each route is keyed by its target:
     * transit gateway id (TGW), the peer VPC id for peering routes (VPC), or an empty id (UNKNOWN)
     * for any other target. If an AWS call fails, the tables collected before the failure are
     * returned.
     */
    public Map<String, VpcRouteTable> syncRoutes(Map<String, VpcPeering> peeringMap) {
        if (isEmptyEni()) {
            return Collections.emptyMap();
        }

        Map<String, VpcRouteTable> vpcRoutesMap = new HashMap<>();

        try {
            // The server-side filter returns only tables holding at least one active route; a
            // returned table may still contain inactive routes, hence the per-route state check
            // below.
            DescribeRouteTablesRequest request = DescribeRouteTablesRequest.builder()
                    .filters(Filter.builder()
                            .name("route.state")
                            .values(RouteState.ACTIVE.toString())
                            .build())
                    .build();

            for (RouteTable rt : ec2Client.describeRouteTablesPaginator(request).routeTables()) {
                if (!rt.hasRoutes()) {
                    continue;
                }

                // Several route tables of one VPC merge into one VpcRouteTable built from the VPC
                // id.
                VpcRouteTable tbl = vpcRoutesMap.computeIfAbsent(rt.vpcId(), VpcRouteTable::new);

                rt.routes().forEach(r -> {
                    if (r.state() != RouteState.ACTIVE) {
                        return;
                    }

                    if (log.isTraceEnabled()) {
                        log.trace(id + r);
                    }

                    String resourceId = null;
                    AwsResourceType type = null;

                    if (StringUtils.isNotEmpty(r.transitGatewayId())) {
                        if (log.isDebugEnabled()) {
                            log.debug(id + " route: vpc=" + rt.vpcId() + " tgw=" + r.transitGatewayId() +
                                    " cidr=" + r.destinationCidrBlock() +
                                    " cidr6=" + r.destinationIpv6CidrBlock());
                        }

                        // aggregate routes by TGW ID
                        type = AwsResourceType.TGW;
                        resourceId = r.transitGatewayId();

                    } else if (StringUtils.isNotEmpty(r.vpcPeeringConnectionId())) {
                        if (log.isDebugEnabled()) {
                            log.debug(id + " route: vpc=" + rt.vpcId() + " peering=" + r.vpcPeeringConnectionId() +
                                    " cidr=" + r.destinationCidrBlock() +
                                    " cidr6=" + r.destinationIpv6CidrBlock());
                        }

                        // aggregate routes by the peer VPC ID
                        VpcPeering p = peeringMap.get(r.vpcPeeringConnectionId());
                        if (p != null) {
                            type = AwsResourceType.VPC;
                            // Picks the side of the peering opposite to this table's VPC. Example:
                            // a route in vpc-a via a peering whose accepter is vpc-a and requester
                            // vpc-b gives resourceId vpc-b; seen from vpc-b, the same peering
                            // gives vpc-a.
                            resourceId = StringUtils.equals(rt.vpcId(), p.getAccepterVpcId())
                                    ? p.getRequesterVpcId() : p.getAccepterVpcId();
                        } else {
                            // type stays null here, so the route is skipped rather than recorded
                            // as UNKNOWN.
                            log.warn(id + " peering not found: " + r.vpcPeeringConnectionId());
                        }
                    } else {
                        type = AwsResourceType.UNKNOWN;
                        resourceId = "";
                    }

                    if (type != null) {
                        // A single route can carry an IPv4 and an IPv6 destination; each non-empty
                        // one becomes its own entry under the same resource id and type.
                        if (StringUtils.isNotEmpty(r.destinationCidrBlock())) {
                            tbl.addRoute(AwsRoute.build(resourceId, type, r.destinationCidrBlock()));
                        }
                        if (StringUtils.isNotEmpty(r.destinationIpv6CidrBlock())) {
                            tbl.addRoute(AwsRoute6.build(resourceId, type, r.destinationIpv6CidrBlock()));
                        }
                    }
                });
            }
        } catch (Exception e) {
            logSyncFailed(" routes sync failed", e);
        }

        return vpcRoutesMap;
    }

    /**
     * Lists peerings, skipping deleted ones and any without a status or either VPC side. Only
     * ACTIVE counts as active; other states such as pending are kept with active false. A failure
     * returns the list built so far.
     */
    public List<VpcPeering> syncPeering() {
        if (isEmptyEni()) {
            return Collections.emptyList();
        }

        List<VpcPeering> peerings = new ArrayList<>();

        try {
            for (VpcPeeringConnection p : ec2Client.describeVpcPeeringConnectionsPaginator().vpcPeeringConnections()) {
                if (p.status() == null || p.status().code() == VpcPeeringConnectionStateReasonCode.DELETED
                        || p.requesterVpcInfo() == null || p.accepterVpcInfo() == null) {
                    continue;
                }

                if (log.isDebugEnabled()) {
                    if (log.isTraceEnabled()) {
                        log.trace(id + p);
                    } else {
                        log.debug(id + " VPC peering: id=" + p.vpcPeeringConnectionId()
                                + " vpc1=" + p.requesterVpcInfo().vpcId()
                                + " vpc2=" + p.accepterVpcInfo().vpcId()
                                + " state=" + p.status().code().toString());
                    }
                }

                peerings.add(new VpcPeering(p.vpcPeeringConnectionId(),
                        p.requesterVpcInfo().vpcId(),
                        p.accepterVpcInfo().vpcId(),
                        p.status().code() == VpcPeeringConnectionStateReasonCode.ACTIVE));
            }
        } catch (Exception e) {
            logSyncFailed(" VPC peering sync failed", e);
        }

        return peerings;
    }

    /**
     * Runs in two phases. It first reads associated VPC and peering attachments into two maps,
     * route table to TGW and attached resource to route table, then searches the active routes of
     * each table. Result example: vpc-1 attached to tgw-1 through table rtb-1 gives
     * tgwMap["tgw-1"].getRouteTableMap()["vpc-1"] = rtb-1's routes, provided rtb-1 has at least
     * one usable route.
     */
    public Map<String, TransitGateway> syncTransitGateways() {
        if (isEmptyEni()) {
            return Collections.emptyMap();
        }

        Map<String, TransitGateway> tgwMap = new HashMap<>();

        try {
            // route table ID -> TGW ID
            Map<String, String> tblTgwIdMap = new HashMap<>();

            // Resource ID -> route table ID
            Map<String, String> resTableIdMap = new HashMap<>();

            // VPN attachments are left out of the server filter; the same resource type list is
            // reused later to filter the routes.
            Filter attFilter = Filter.builder()
                    .name("resource-type")
                    .values(TransitGatewayAttachmentResourceType.VPC.toString(),
                            TransitGatewayAttachmentResourceType.TGW_PEERING.toString(),
                            TransitGatewayAttachmentResourceType.PEERING.toString())
                    .build();

            Filter stateFilter = Filter.builder()
                    .name("association.state")
                    .values("associated")
                    .build();

            // First, describe all TGW attachments
            DescribeTransitGatewayAttachmentsRequest tgwAttReq = DescribeTransitGatewayAttachmentsRequest
                    .builder()
                    .filters(attFilter, stateFilter)
                    .build();

            DescribeTransitGatewayAttachmentsIterable resp = ec2Client
                    .describeTransitGatewayAttachmentsPaginator(tgwAttReq);

            for (TransitGatewayAttachment tgwa : resp.transitGatewayAttachments()) {
                // Local check that drops VPN attachments whatever the server-side filter returned.
                if (!isSupportedTgwResourceType(tgwa.resourceType())) {
                    continue;
                }

                if (log.isTraceEnabled()) {
                    log.trace(id + tgwa);
                }

                // The association state is checked again locally; attachments without an
                // association carry no route table and cannot be placed.
                if (tgwa.association() == null
                        || tgwa.association().state() != TransitGatewayAssociationState.ASSOCIATED) {
                    continue;
                }

                String tblId = tgwa.association().transitGatewayRouteTableId();

                // Only attachments with a table, a TGW and a resource id are kept. If one resource
                // id shows up twice, the last attachment seen sets its table.
                if (!StringUtils.isEmpty(tblId)
                        && !StringUtils.isEmpty(tgwa.transitGatewayId())
                        && !StringUtils.isEmpty(tgwa.resourceId())) {
                    tblTgwIdMap.put(tblId, tgwa.transitGatewayId());
                    resTableIdMap.put(tgwa.resourceId(), tblId);

                    if (log.isDebugEnabled()) {
                        if (log.isTraceEnabled()) {
                            log.trace(id + tgwa);
                        } else {
                            log.debug(id + " TGW attachment: tgwId=" + tgwa.transitGatewayId()
                                    + " tblId=" + tblId
                                    + " resId=" + tgwa.resourceId());
                        }
                    }
                }
            }

            if (tblTgwIdMap.size() > 0) {
                Map<String, TgwRouteTable> tblMap = new HashMap<>();

                // Keeps only routes whose attachment has one of the resource types accepted above.
                Filter routesFilter = Filter.builder()
                        .name("attachment.resource-type")
                        .values(attFilter.values())
                        .build();

                Filter routeStateFilter = Filter.builder()
                        .name("state")
                        .values("active")
                        .build();

                // Then, search the active routes of each TGW route table
                SearchTransitGatewayRoutesRequest.Builder routesReqBld = SearchTransitGatewayRoutesRequest.builder()
                        .filters(routeStateFilter, routesFilter);

                // One builder is reused; each pass sets a new route table id before build(), so
                // every request names only its own table.
                tblTgwIdMap.forEach((tblId, tgwId) -> {
                    TgwRouteTable tbl = searchTgwRoutes(tgwId, routesReqBld
                            .transitGatewayRouteTableId(tblId).build());

                    if (tbl != null) {
                        tblMap.put(tblId, tbl);

                        // A TGW gets an entry only when at least one of its tables returned
                        // routes; a TGW whose tables are all empty is missing from the result.
                        if (!tgwMap.containsKey(tgwId)) {
                            tgwMap.put(tgwId, new TransitGateway(tgwId, new HashMap<>()));
                        }
                    }
                });

                // Links each attached resource to its table's TGW; resources whose table returned
                // no routes are dropped, since tblMap has no entry for them.
                resTableIdMap.forEach((resId, tblId) -> {
                    TgwRouteTable tbl = tblMap.get(tblId);
                    if (tbl != null) {
                        TransitGateway tgw = tgwMap.get(tbl.getTgwId());
                        if (tgw != null) {
                            tgw.getRouteTableMap().put(resId, tbl);
                        }
                    }
                });
            }
        } catch (Exception e) {
            logSyncFailed(" describe TGW failed", e);
        }

        return tgwMap;
    }

    /**
     * Returns the table's usable routes with IPv4 and IPv6 reduced separately by the VpcUtils
     * disjoint helpers, or null when none remain so the caller can skip the table. A failed search
     * is logged, and the routes gathered before it are still used.
     */
    private TgwRouteTable searchTgwRoutes(String tgwId,
                                          SearchTransitGatewayRoutesRequest request) {
        List<AwsRoute> routes = new ArrayList<>();
        List<AwsRoute6> routes6 = new ArrayList<>();

        try {
            for (TransitGatewayRoute tgwr : ec2Client.searchTransitGatewayRoutes(request).routes()) {
                if (!tgwr.hasTransitGatewayAttachments()) {
                    continue;
                }

                if (log.isTraceEnabled()) {
                    log.trace(id + tgwr);
                }

                // Blackhole and deleted routes are skipped even though the request filter already
                // asks for active state.
                if (tgwr.state() == TransitGatewayRouteState.BLACKHOLE
                        || tgwr.state() == TransitGatewayRouteState.DELETED) {
                    continue;
                }

                tgwr.transitGatewayAttachments().forEach(tgwa -> {
                    // One route can list several attachments; attachments whose type maps to null
                    // (VPN) add nothing, while each of the others adds its own copy of the route.
                    AwsResourceType type = getResourceType(tgwa.resourceType());
                    if (type != null) {
                        if (log.isDebugEnabled()) {
                            log.debug(id + " TGW route: tblId=" + request.transitGatewayRouteTableId()
                                    + " resId=" + tgwa.resourceId()
                                    + " cidr=" + tgwr.destinationCidrBlock());
                        }

                        if (StringUtils.isNotEmpty(tgwa.resourceId())) {
                            // A destination that VpcUtils.isIPv4 rejects is treated as IPv6; a
                            // null from either build method means the CIDR was not accepted and
                            // the route is dropped.
                            if (VpcUtils.isIPv4(tgwr.destinationCidrBlock())) {
                                AwsRoute ar = AwsRoute.build(tgwa.resourceId(), type, tgwr.destinationCidrBlock());
                                if (ar != null) {
                                    routes.add(ar);
                                }
                            } else {
                                AwsRoute6 ar = AwsRoute6.build(tgwa.resourceId(), type, tgwr.destinationCidrBlock());
                                if (ar != null) {
                                    routes6.add(ar);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            logSyncFailed(" search TGW routes failed", e);
        }

        return routes.isEmpty() && routes6.isEmpty()
                ? null : new TgwRouteTable(request.transitGatewayRouteTableId(), tgwId,
                VpcUtils.disjointRoutes(routes),
                VpcUtils.disjointIpv6Routes(routes6));
    }

    /**
     * Any type other than VPN is accepted, including types not listed in the request filter.
     */
    private static boolean isSupportedTgwResourceType(TransitGatewayAttachmentResourceType type) {
        return type != TransitGatewayAttachmentResourceType.VPN;
    }

    /**
     * Maps VPC attachments to VPC, VPN to null (ignored), and every other type, such as TGW
     * peering, to TGW.
     */
    private static AwsResourceType getResourceType(TransitGatewayAttachmentResourceType type) {
        if (type == TransitGatewayAttachmentResourceType.VPC) {
            return AwsResourceType.VPC;
        }

        return type != TransitGatewayAttachmentResourceType.VPN
                ? AwsResourceType.TGW
                : null;
    }

    /**
     * Pages through all network interfaces. Each one in a VPC known to the context raises that
     * VPC's interface count and is mapped to it. With syncIpAddresses false the returned map stays
     * empty and only the counts and mappings change. With no VPCs seen, eniCount is reset to 0,
     * which turns off the dependent syncs.
     */
    public Map<String, AwsNetworkInterface> syncNetworkInterfaces(boolean syncIpAddresses) {
        if (vpcCount == 0) {
            this.eniCount = 0;
            return Collections.emptyMap();
        }

        Map<String, AwsNetworkInterface> netIfMap = new HashMap<>();

        try {
            int eniCount = 0;

            for (NetworkInterface eni : ec2Client.describeNetworkInterfacesPaginator().networkInterfaces()) {
                eniCount++;

                if (log.isDebugEnabled()) {
                    if (log.isTraceEnabled()) {
                        log.trace(id + eni);
                    } else {
                        log.debug(String.format("%s NetworkInterface id=%s vpcId=%s ip=%s type=%s descr=%s ",
                                id, eni.networkInterfaceId(), eni.vpcId(), eni.privateIpAddress(),
                                eni.interfaceType(), eni.description()));
                    }
                }

                if (eni.vpcId() != null) {
                    VpcEntity vpc = context.getVpcById(eni.vpcId());
                    if (vpc != null) {
                        vpc.incrementIfCount();
                        context.putEniVpc(eni.networkInterfaceId(), vpc);
                    }
                }

                // This map is what addVpcEndpoints and addNatGateways look interfaces up in, so
                // they need a call made with syncIpAddresses true.
                if (syncIpAddresses) {
                    netIfMap.put(eni.networkInterfaceId(), new AwsNetworkInterface(account, region.id(), eni));
                }
            }

            this.eniCount = eniCount;
        } catch (Exception e) {
            logSyncFailed(" eni sync failed", e);
        }

        return netIfMap;
    }


    /**
     * Resolves the exporter IP for a flow log record, falling back to DEFAULT_EXPORTER_ADDRESS. On
     * a miss it records the VPC as unknown for this account and region and maps the interface to
     * the default VPC entity in the context, then logs the miss at info level.
     */
    @Override
    public int getExpIP(VpcFlowLog flowLog) {
        Integer expIp = findExpIP(flowLog);

        if (expIp != null) {
            return expIp;
        }

        if (flowLog.getVpcId() != null) {
            // put to the IPs map to warm up the cache
            context.putUnknownVpc(flowLog.getVpcId(), account, region.id());
        }

        if (flowLog.getNetworkInterfaceId() != null) {
            context.putEniVpc(flowLog.getNetworkInterfaceId(), VpcEntity.defaultVpcEntity());
        }

        if (log.isInfoEnabled()) {
            log.info(id + flowLog.getVpcId() + ":" + flowLog.getNetworkInterfaceId()
                    + " exporter IP not found, use default one");
        }

        return DEFAULT_EXPORTER_ADDRESS;
    }

    /**
     * Tries the context first, then looks the VPC or interface up in EC2 through searchVpcEntity.
     * Null means not found or failed; EC2 errors are caught and logged at info level here, so
     * getExpIP only sees null.
     */
    Integer findExpIP(VpcFlowLog flowLog) {
        Integer expIp = getExpIPFromCache(flowLog);

        if (expIp != null) {
            return expIp;
        }

        String eniId = flowLog.getNetworkInterfaceId();

        if (log.isDebugEnabled()) {
            log.debug(id + flowLog.getVpcId() + ":" + eniId + " is not cached");
        }

        try {
            VpcEntity vpc = searchVpcEntity(flowLog);
            if (vpc == null) {
                return null;
            }

            if (eniId != null) {
                context.putEniVpc(eniId, vpc);
                // Fills in the record's VPC id from the resolved entity, so records that carried
                // only an interface id come out with their VPC set.
                flowLog.setVpcId(vpc.getId());
            }

            return vpc.getExporterIPv4();
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info(id + flowLog.getVpcId() + ":" + eniId + " exporter match failed: " + e);
            }

            return null;
        }
    }

    /**
     * Uses the record's VPC id when present; otherwise describes the interface by id and uses its
     * current VPC. An interface outside a VPC gives null. EC2 exceptions propagate to findExpIP.
     */
    private VpcEntity searchVpcEntity(VpcFlowLog flowLog) {
        if (flowLog.getVpcId() != null) {
            return searchVpcById(flowLog.getVpcId());
        }

        String eniId = flowLog.getNetworkInterfaceId();

        if (eniId == null) {
            return null;
        }

        VpcEntity vpc = null;

        //lookup ENI from AWS
        List<NetworkInterface> searchResult = ec2Client.describeNetworkInterfaces(DescribeNetworkInterfacesRequest.builder()
                .networkInterfaceIds(eniId).build()).networkInterfaces();

        // An interface id that no longer exists returns no match here; AWS may also reject it with
        // an exception, which findExpIP catches.
        if (searchResult.size() == 0) {
            return null;
        }
        for (NetworkInterface ni : searchResult) {
            if (eniId.equals(ni.networkInterfaceId())) {
                if (ni.vpcId() == null) {
                    if (log.isInfoEnabled()) {
                        log.info(id + eniId + " network interface without vpc IP");
                    }
                    return null;
                }

                //retrieve the VPC based on the current vpc association of the eni
                vpc = searchVpcById(ni.vpcId());
                // Raises the interface count here because this interface was found outside
                // syncNetworkInterfaces, which would otherwise have counted it.
                if (vpc != null) {
                    // increment the counter of flowlog netif
                    vpc.incrementIfCount();
                }
                // the cache put is done by the caller

                break;
            }
        }

        return vpc;
    }

    /**
     * Context lookup first, then DescribeVpcs by id. The matched VPC is stored in the context, and
     * the stored entity is the value returned.
     */
    private VpcEntity searchVpcById(String vpcId) {
        VpcEntity vpc = context.getVpcById(vpcId);

        if (vpc != null) {
            return vpc;
        }

        if (log.isDebugEnabled()) {
            log.debug(id + vpcId + " vpc is not cached");
        }

        //lookup the VPC from AWS, return a result or throw an exception
        List<Vpc> vpcSearchResult = ec2Client.describeVpcs(DescribeVpcsRequest.builder()
                .vpcIds(vpcId)
                .build()
        ).vpcs();

        if (vpcSearchResult.size() != 0) {
            for (Vpc v : vpcSearchResult) {
                if (vpcId.equals(v.vpcId())) {
                    return context.putVpc(v, region.id());
                }
            }
        }

        if (log.isInfoEnabled()) {
            log.info(id + vpcId + " not found");
        }

        return null;
    }

    /**
     * Mark and sweep over flow log destinations. Example: the version goes from 4 to 5; group A,
     * seen in this pass, is stamped 5; group B, no longer in EC2, keeps 4 and is removed. Then
     * every remaining group's subscription filter target is refreshed. Nothing here catches AWS
     * exceptions, so they reach the caller.
     */
    public void findFlowLogDestinations() {
        if (isEmptyEni()) {
            cwlGroupMap.clear();
            s3FlowLogMap.clear();
            return;
        }

        // Raised before the pass, so every entity seen in it can be told apart from the ones left
        // over from earlier passes.
        flowLogsVersion++;

        for (FlowLog fl : ec2Client.describeFlowLogsPaginator().flowLogs()) {
            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.trace(id + fl);
                } else {
                    log.debug(String.format(id + " FlowLog id=%s status=%s resId=%s dest=%s" +
                                    " destType=%s group=%s format=%s filter=%s",
                            fl.flowLogId(), fl.flowLogStatus(), fl.resourceId(), fl.logDestination(),
                            fl.logDestinationType(), fl.logGroupName(), fl.logFormat(), fl.trafficType()));
                }
            }

            if (fl.logDestinationType() == LogDestinationType.CLOUD_WATCH_LOGS) {
                // to detect any changes (add, delete, update etc), use the version field
                // that is increased every time when we read infrastructure representation
                // we set 'version' of the updates/added entities and remove all the entities
                // with the version less than current one
                CwlGroupEntity lg = cwlGroupMap.putIfAbsent(fl.logGroupName(),
                        new CwlGroupEntity(fl.logGroupName(), flowLogsVersion));

                // update version
                if (lg != null) {
                    lg.setVersion(flowLogsVersion);
                }
                // put/update info about CWL flow log formats
                // general flow log for the VPC
                context.setFlowLogFormat(fl.logGroupName(), fl.resourceId(), fl.logFormat(), fl.trafficType());
                // a group flow log - any VPC
                context.setFlowLogFormat(fl.logGroupName(), null, fl.logFormat(), fl.trafficType());
            } else if (fl.logDestinationType() == LogDestinationType.S3) {
                // The S3 destination is a bucket ARN; a null bucket name means the ARN was empty
                // or unparsable, and the flow log is skipped.
                String bucketName = getBucketName(fl.logDestination());

                if (bucketName == null) {
                    continue;
                }

                S3FlowLogEntity prev = s3FlowLogMap.get(bucketName);
                // keep the existing entity if the flow log format is not changed
                if (prev != null && StringUtils.equals(prev.getFlowLogFormat(), fl.logFormat())) {
                    prev.setVersion(flowLogsVersion);
                    continue;
                }

                S3FlowLogEntity bucket = new S3FlowLogEntity(bucketName, fl.logFormat(), flowLogsVersion);
                s3FlowLogMap.put(bucket.getBucketName(), bucket);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(id + " cwl_group_cnt=" + cwlGroupMap.size() + " s3_bucket_cnt=" + s3FlowLogMap.size());
        }

        // The sweep runs after the debug count, so the logged counts still include entries that
        // are about to be removed.
        cwlGroupMap.values().removeIf(cwlGroup -> cwlGroup.getVersion() != flowLogsVersion);
        s3FlowLogMap.values().removeIf(s3Flow -> s3Flow.getVersion() != flowLogsVersion);

        // next: find subscription filters
        cwlGroupMap.entrySet().parallelStream().forEach(e -> {
            // Groups are queried in parallel; with several subscription filters on one group, the
            // ARN set last stays on the entity.
            DescribeSubscriptionFiltersRequest request = DescribeSubscriptionFiltersRequest.builder()
                    .logGroupName(e.getKey())
                    .build();

            for (SubscriptionFilter f : cwlClient.describeSubscriptionFiltersPaginator(request).subscriptionFilters()) {
                if (log.isDebugEnabled()) {
                    log.debug(id + " LogGroup=" + e.getKey() + " subscription=" + f.destinationArn());
                }

                e.getValue().setSubscriptionArn(f.destinationArn());
            }
        });
    }

    /**
     * Returns the ARNs of queues notified on object creation (ObjectCreated:Put or
     * ObjectCreated:*), or null when the bucket has no queue configuration or none match, so a
     * non-null result is never empty. S3 errors propagate to the caller.
     */
    public Collection<String> findBucketSqsNotification(String bucketName) {
        initS3Client();

        if (log.isTraceEnabled()) {
            log.trace(id + " search SQS notification for s3 bucket: " + bucketName);
        }

        GetBucketNotificationConfigurationResponse response = s3Client
                .getBucketNotificationConfiguration(GetBucketNotificationConfigurationRequest
                        .builder()
                        .bucket(bucketName)
                        .build());

        if (response.hasQueueConfigurations()) {
            Set<String> sqsArns = null;

            for (QueueConfiguration qConf : response.queueConfigurations()) {
                if (qConf.hasEvents()) {
                    for (Event e : qConf.events()) {
                        if (e == Event.S3_OBJECT_CREATED_PUT || e == Event.S3_OBJECT_CREATED) {
                            if (sqsArns == null) {
                                sqsArns = new HashSet<>();
                            }

                            sqsArns.add(qConf.queueArn());
                        }
                    }
                }
            }

            return sqsArns;
        }

        if (log.isDebugEnabled()) {
            log.debug(id + " SQS notification not found: " + bucketName);
        }
        return null;
    }

    // thread-safe
    public Map<String, KinesisStreamConfig> getKinesisStreams() {
        // Returns the live concurrent map itself, so callers see later changes and their changes
        // land here.
        return kinesisStreams;
    }

    /**
     * The live map refreshed by findFlowLogDestinations; entries can disappear between reads.
     */
    public Map<String, CwlGroupEntity> getFlowLogGroups() {
        return cwlGroupMap;
    }

    /**
     * The live map refreshed by findFlowLogDestinations; an entry is replaced when its bucket's
     * flow log format changes.
     */
    public Map<String, S3FlowLogEntity> getS3FlowLogs() {
        return s3FlowLogMap;
    }

    /**
     * The live map of per-queue configs, including configs whose consumer is stopped.
     */
    public Map<String, SqsConsumerConfig> getSqsConsumers() {
        return sqsConsumers;
    }

    /**
     * Lists the log streams of every monitored group, querying groups in parallel and registering
     * each stream in the context. Returns null, not an empty list, when there are no groups. A
     * missing group is logged and skipped; other CloudWatch Logs errors propagate out of the
     * parallel stream.
     */
    public Collection<GroupStreamPair> findLogStreams() {
        if (cwlGroupMap.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug(id + " LogGroup is empty");
            }
            return null;
        }

        List<GroupStreamPair> streamList = new ArrayList<>();
        // Parallel workers add through the synchronized wrapper; the plain list is returned only
        // after forEach has finished, so its contents are complete by then.
        List<GroupStreamPair> syncStreamList = Collections.synchronizedList(streamList);

        cwlGroupMap.entrySet().parallelStream().forEach(entry -> {
            String group = entry.getKey();

            if (!entry.getValue().isMonitored()) {
                if (log.isTraceEnabled()) {
                    log.trace(id + " log group is not monitored, skip " + group);
                }

                return;
            }

            if (log.isDebugEnabled()) {
                log.debug(id + " LogStream: find cwl streams for group " + group);
            }

            try {
                DescribeLogStreamsIterable resp = cwlClient.describeLogStreamsPaginator(
                        DescribeLogStreamsRequest.builder()
                                .logGroupName(group)
                                .build());

                for (LogStream ls : resp.logStreams()) {
                    // The context builds and stores the pair, and the same pair is what the caller
                    // receives.
                    syncStreamList.add(context.putLogStream(id, group, ls));
                }
            } catch (ResourceNotFoundException e) {
                log.warn(id + group + " not found: " + e.getMessage());
            }
        });

        return streamList;
    }

    /**
     * Creates a default config on first request; the same map entry is then shared by
     * configureSqsConsumer and scheduleSqsConsumer.
     */
    public SqsConsumerConfig getSqsConsumerConfigOrDefault(String sqsName) {
        return sqsConsumers.computeIfAbsent(sqsName, k -> new SqsConsumerConfig());
    }

    /**
     * Disabling stops a running consumer first, while enabling only sets the flag; the consumer
     * starts when scheduleSqsConsumer is called. If stopping fails, the consumer stays attached
     * but the flag still ends up false.
     */
    public void configureSqsConsumer(String sqsName, boolean enabled) {
        SqsConsumerConfig conf = getSqsConsumerConfigOrDefault(sqsName);

        if (!enabled) {
            cancelSqsConsumer(sqsName, conf);
        }

        conf.setEnabled(enabled);
    }

    /**
     * Builds an S3 flow log consumer and an SQS consumer that runs on the given executor, then
     * starts it. Does nothing when closed or when a consumer is already attached. If start fails,
     * it is cancelled and the exception is rethrown, leaving the config without a consumer if the
     * stop succeeds.
     */
    public synchronized void scheduleSqsConsumer(String sqsName, SqsConsumerConfig conf,
                                                 ExecutorService executor,
                                                 IRateController rateController,
                                                 IFlowLogExporterProvider exporterProvider) {
        if (isClosed() || conf.getConsumer() != null) {
            return;
        }

        initS3Client();
        initSqsClient();

        S3ObjectConsumer s3Consumer = new S3FlowLogsConsumer(s3Client, rateController, exporterProvider);
        SqsConsumer sqsConsumer = new SqsConsumer(id, executor, sqsClient, sqsName, s3Consumer);
        conf.setConsumer(sqsConsumer);
        conf.setEnabled(true);

        try {
            sqsConsumer.start();
        } catch (Exception e) {
            cancelSqsConsumer(sqsName, conf);
            throw e;
        }
    }

    // ----- Kinesis stream

    public KinesisStreamConfig getKinesisStreamOrDefault(String streamName) {
        // Defaults for a new stream: polling retrieval, no KCL metrics, not scheduled. Nothing is
        // started here.
        return kinesisStreams.computeIfAbsent(streamName, k -> {
            KinesisStreamConfig conf = new KinesisStreamConfig();
            conf.setEnhancedFanOut(false);
            conf.setKclMetricsLevel(MetricsLevel.NONE);
            conf.setScheduled(false);

            return conf;
        });
    }

    /**
     * Stores new settings and reconciles a running consumer. If it should stay scheduled and the
     * fan-out mode or metrics level changed, it is restarted with the new values; if nothing
     * changed it keeps running; if unscheduled it is stopped. A stream with no running consumer
     * only gets its settings stored.
     */
    public void configureKinesisStream(String streamName, boolean enhancedFanOut,
                                       MetricsLevel kclMetricsLevel, boolean scheduled) {
        KinesisStreamConfig conf = kinesisStreams.get(streamName);

        if (conf == null) {
            conf = new KinesisStreamConfig();
            kinesisStreams.put(streamName, conf);
        } else if (conf.getConsumer() != null) {
            // if the consumer has been already scheduled, shut it down
            // and start with new settings
            if (scheduled) {
                if (conf.getKclMetricsLevel() != kclMetricsLevel
                        || conf.isEnhancedFanOut() != enhancedFanOut) {
                    // Restart order matters: the old scheduler must be shut down and the consumer
                    // cleared, or scheduleKinesisStreamConsumer returns early because a consumer
                    // is still attached.
                    cancelKinesisStreamConsumer(streamName, conf);

                    conf.setEnhancedFanOut(enhancedFanOut);
                    conf.setKclMetricsLevel(kclMetricsLevel);

                    scheduleKinesisStreamConsumer(streamName, conf);
                }
            } else {
                cancelKinesisStreamConsumer(streamName, conf);
            }
        }

        // Applied in every branch; after a restart these just write the same values again.
        conf.setEnhancedFanOut(enhancedFanOut);
        conf.setKclMetricsLevel(kclMetricsLevel);
        conf.setScheduled(scheduled);
    }

    /**
     * Builds a KCL Scheduler for the stream from this client's Kinesis, DynamoDB and CloudWatch
     * clients and runs it on its own daemon thread. Does nothing when closed or already running.
     */
    public synchronized void scheduleKinesisStreamConsumer(String streamName, KinesisStreamConfig conf) {
        if (isClosed() || conf.getConsumer() != null) {
            return;
        }

        initKinesis();

        log.info(id + " configure kinesis stream consumer: stream=" + streamName + " fan-out=" + conf.isEnhancedFanOut()
                + " log=" + conf.getKclMetricsLevel());

        // A fresh random worker identifier is used for each schedule, so a restarted consumer
        // joins as a new KCL worker.
        ConfigsBuilder bld = new ConfigsBuilder(streamName, KINESIS_CONSUMER_APP_NAME, kinesisClient,
                dynamoClient, cwAsyncClient, UUID.randomUUID().toString(), shardFactory);

        RetrievalConfig rc = bld.retrievalConfig();
        if (!conf.isEnhancedFanOut()) {
            // KCL's default retrieval uses enhanced fan-out; swapping in PollingConfig switches
            // this stream to polling Kinesis for records.
            rc = rc.retrievalSpecificConfig(new PollingConfig(streamName, kinesisClient));
        }

        Scheduler scheduler = new Scheduler(bld.checkpointConfig(),
                bld.coordinatorConfig().workerStateChangeListener(new KinesisStateListener(logService, streamName)),
                bld.leaseManagementConfig(),
                bld.lifecycleConfig(),
                bld.metricsConfig().metricsLevel(conf.getKclMetricsLevel()),
                bld.processorConfig(),
                rc);

        // The name is "kinesis:" + id + "stream/" + streamName with no separator after the id,
        // e.g. id acct1 and stream flows give "kinesis:acct1stream/flows". As a daemon thread it
        // does not keep the JVM alive.
        Thread t = new Thread(scheduler, "kinesis:" + id + "stream/" + streamName);
        t.setDaemon(true);
        // The consumer is attached before the thread starts, so a concurrent schedule call already
        // sees it and returns.
        conf.setConsumer(new KinesisStreamConsumer(streamName, scheduler, t));
        conf.setScheduled(true);

        t.start();
    }

    void addInstances(List<WLRecord> wlRecords) {
        for (Reservation r : ec2Client.describeInstancesPaginator().reservations()) {
            for (Instance inst : r.instances()) {
                String instName = VpcUtils.getNameTag(inst.tags());
                // An empty public address becomes null, so records never carry "" as the public
                // IP.
                String instPublicIp = StringUtils.defaultIfEmpty(inst.publicIpAddress(), null);

                if (log.isDebugEnabled()) {
                    if (log.isTraceEnabled()) {
                        log.trace(id + inst);
                    } else {
                        log.debug(String.format("%s EC2 instId=%s name=\"%s\" vpcId=%s privateIP=%s publicIp=%s",
                                id, inst.instanceId(), instName, inst.vpcId(), inst.privateIpAddress(), instPublicIp));
                    }
                }

                if (CollectionUtils.isEmpty(inst.networkInterfaces())) {
                    continue;
                }

                boolean active = inst.state() != null
                        && (inst.state().name() == InstanceStateName.RUNNING
                        || inst.state().name() == InstanceStateName.PENDING);

                inst.networkInterfaces().forEach(eni -> {
                    // Each interface's own association public IP takes priority; the
                    // instance-level public IP fills in when the interface has none.
                    String publicIp = eni.association() != null
                            ? StringUtils.defaultIfEmpty(eni.association().publicIp(), instPublicIp)
                            : instPublicIp;

                    if (CollectionUtils.isNotEmpty(eni.privateIpAddresses())) {
                        eni.privateIpAddresses().forEach(a -> {
                            if (StringUtils.isNotEmpty(a.privateIpAddress())) {
                                wlRecords.add(new WLRecord()
                                        .setAccount(account)
                                        .setIpv4(true)
                                        .setIpAddress(a.privateIpAddress())
                                        .setIpv4PublicAddress(publicIp)
                                        .setInstanceId(inst.instanceId())
                                        .setInstanceName(instName)
                                        .setRegion(region.id())
                                        .setOwnerId(eni.ownerId())
                                        .setVpcId(eni.vpcId())
                                        .setActive(active && BooleanUtils.isTrue(a.primary())));
                            }
                        });
                    } else if (StringUtils.isNotEmpty(eni.privateIpAddress())) {
                        wlRecords.add(new WLRecord()
                                .setAccount(account)
                                .setIpv4(true)
                                .setIpAddress(eni.privateIpAddress())
                                .setIpv4PublicAddress(publicIp)
                                .setInstanceId(inst.instanceId())
                                .setInstanceName(instName)
                                .setRegion(region.id())
                                .setOwnerId(eni.ownerId())
                                .setVpcId(eni.vpcId())
                                .setActive(active));
                    }

                    // IPv6 records still carry the IPv4 public address and use the instance state
                    // alone for active.
                    if (eni.ipv6Addresses() != null) {
                        eni.ipv6Addresses().forEach(a -> {
                            if (StringUtils.isNotEmpty(a.ipv6Address())) {
                                wlRecords.add(new WLRecord()
                                        .setAccount(account)
                                        .setIpv4(false)
                                        .setIpAddress(a.ipv6Address())
                                        .setIpv4PublicAddress(publicIp)
                                        .setInstanceId(inst.instanceId())
                                        .setInstanceName(instName)
                                        .setRegion(region.id())
                                        .setOwnerId(eni.ownerId())
                                        .setVpcId(eni.vpcId())
                                        .setActive(active));
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adds records for VPC endpoints by looking up each endpoint's network interfaces in netIfMap;
     * owner and VPC come from the interface, with the endpoint's values used when those are empty.
     * Needs the map from syncNetworkInterfaces(true); without one it logs and adds nothing.
     */
    void addVpcEndpoints(Map<String, AwsNetworkInterface> netIfMap, List<WLRecord> wlRecords) {
        if (netIfMap == null) {
            log.warn(id + " Network Interfaces map is not provided");
            return;
        }

        for (VpcEndpoint e : ec2Client.describeVpcEndpointsPaginator().vpcEndpoints()) {
            String name = getName(e);

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.trace(id + e);
                } else {
                    log.debug(String.format("%s VpcEndpoint id=%s name=\"%s\" vpcId=%s type=%s",
                            id, e.vpcEndpointId(), name, e.vpcId(), e.vpcEndpointTypeAsString()));
                }
            }

            if (CollectionUtils.isEmpty(e.networkInterfaceIds())) {
                continue;
            }

            // Available or pending endpoints count as active; any other state marks the records
            // inactive.
            boolean active = e.state() == State.AVAILABLE || e.state() == State.PENDING;

            // Inside this lambda, id is the network interface id and not this client's id, as in
            // the log line below.
            e.networkInterfaceIds().forEach(id -> {
                AwsNetworkInterface netIf = netIfMap.get(id);

                if (netIf != null) {
                    String ownerId = StringUtils.isEmpty(netIf.ownerId()) ? e.ownerId() : netIf.ownerId();
                    String vpcId = StringUtils.isEmpty(netIf.vpcId()) ? e.vpcId() : netIf.vpcId();
                    String ipv4Addr = netIf.ipv4Address();
                    String ipv4PublicAddr = netIf.ipv4PublicAddress();

                    if(ipv4Addr != null) {
                        wlRecords.add(new WLRecord()
                                .setAccount(account)
                                .setIpv4(true)
                                .setIpv4PublicAddress(ipv4PublicAddr)
                                .setIpAddress(ipv4Addr)
                                .setInstanceId(e.vpcEndpointId())
                                .setInstanceName(name)
                                .setRegion(region.id())
                                .setOwnerId(ownerId)
                                .setVpcId(vpcId)
                                .setActive(active));
                    }

                    List<String> ipv6Addresses = netIf.ipv6Addresses();
                    if(ipv6Addresses != null) {
                        ipv6Addresses
                                .forEach(ipv6 -> wlRecords.add(new WLRecord()
                                        .setAccount(account)
                                        .setIpv4(false)
                                        .setIpAddress(ipv6)
                                        .setIpv4PublicAddress(ipv4PublicAddr)
                                        .setInstanceId(e.vpcEndpointId())
                                        .setInstanceName(name)
                                        .setRegion(region.id())
                                        .setOwnerId(ownerId)
                                        .setVpcId(vpcId)
                                        .setActive(active)));
                    }
                } else if (log.isDebugEnabled()) {
                    // Interfaces missing from the map, e.g. created after the last interface sync,
                    // are reported only when debug is enabled, although at warn level.
                    log.warn("VpcEndpoint " + e.vpcEndpointId() + ": NetworkInterface not found: " + id);
                }
            });
        }
    }

    /**
     * Adds one record per NAT gateway address that has a private IP. The VPC comes from the
     * gateway unless the address's interface in netIfMap reports one, and the owner comes only
     * from that interface. Unlike addVpcEndpoints, a null netIfMap still yields records, just
     * without an owner.
     */
    void addNatGateways(Map<String, AwsNetworkInterface> netIfMap, List<WLRecord> wlRecords) {
        for (NatGateway g : ec2Client.describeNatGatewaysPaginator().natGateways()) {
            String name = getName(g);

            if (log.isDebugEnabled()) {
                if (log.isTraceEnabled()) {
                    log.trace(id + g);
                } else {
                    log.debug(String.format("%s NatGateway id=%s name=\"%s\" vpcId=%s", id, g.natGatewayId(),
                            name, g.vpcId()));
                }
            }

            if (CollectionUtils.isEmpty(g.natGatewayAddresses())) {
                continue;
            }

            boolean active = g.state() == NatGatewayState.AVAILABLE
                    || g.state() == NatGatewayState.PENDING;

            g.natGatewayAddresses().forEach(a -> {
                if (StringUtils.isNotEmpty(a.privateIp())) {
                    String ownerId = null;
                    String vpcId = g.vpcId();

                    if (netIfMap != null && StringUtils.isNotEmpty(a.networkInterfaceId())) {
                        AwsNetworkInterface eni = netIfMap.get(a.networkInterfaceId());
                        if (eni != null) {
                            if (StringUtils.isNotEmpty(eni.ownerId())) {
                                ownerId = eni.ownerId();
                            }
                            if (StringUtils.isNotEmpty(eni.vpcId())) {
                                vpcId = eni.vpcId();
                            }
                        }
                    }

                    String publicIp = StringUtils.defaultIfEmpty(a.publicIp(), null);

                    wlRecords.add(new WLRecord(a.privateIp())
                            .setAccount(account)
                            .setIpv4PublicAddress(publicIp)
                            .setInstanceId(g.natGatewayId())
                            .setInstanceName(name)
                            .setRegion(region.id())
                            .setOwnerId(ownerId)
                            .setVpcId(vpcId)
                            .setActive(active));
                }
            });
        }
    }

    /**
     * The Name tag is preferred; otherwise the name is built from the service name so the record
     * is still labeled.
     */
    private static String getName(VpcEndpoint ve) {
        String name = VpcUtils.getNameTag(ve.tags());
        return name != null ? name : "VPC Endpoint: " + ve.serviceName();
    }

    /**
     * The Name tag is preferred; otherwise the subnet id labels the gateway.
     */
    private static String getName(NatGateway ng) {
        String name = VpcUtils.getNameTag(ng.tags());
        return name != null ? name : "NAT Gateway: " + ng.subnetId();
    }

    /**
     * Extracts the bucket name from a flow log S3 destination ARN, returning null for empty or
     * unparsable input. The SDK parser splits the resource at its first '/' or ':', so for a
     * destination with a prefix, like arn:aws:s3:::logs/vpc/, the bucket is the resource-type part
     * ("logs"); without a prefix it is the whole resource.
     */
    private static String getBucketName(String bucketArn) {
        if (StringUtils.isEmpty(bucketArn)) {
            return null;
        }

        try {
            // bucket ARN, e.g.:
            // arn:aws:s3:::bucket_name

            Arn arn = Arn.fromString(bucketArn);

            String bucketName = arn.resource().resourceType().isPresent()
                    ? arn.resource().resourceType().get()
                    : arn.resource().resource();

            return StringUtils.isEmpty(bucketName) ? null : bucketName;
        } catch (Exception e) {
            log.warn(bucketArn + " parse failed: " + e);
        }

        return null;
    }

    /**
     * Synchronized with the lazy init and schedule methods, so no client or consumer can be
     * created while shutdown runs. Kinesis consumers are stopped in parallel because each can
     * block for the graceful timeout and forced shutdown, then SQS consumers stop, then every
     * created client is closed quietly, and finally the credentials provider if it is closeable.
     */
    @Override
    public synchronized void close() {
        // Set first so sync and schedule calls racing with close() skip their work and report
        // failures only at trace level.
        status = CLOSED;

        kinesisStreams.entrySet().parallelStream().forEach(this::closeKinesisStreamConsumer);
        kinesisStreams.clear();

        sqsConsumers.forEach(this::cancelSqsConsumer);
        sqsConsumers.clear();

        log.trace(id + " Close EC2 client");
        IoUtils.closeQuietly(ec2Client, null);
        log.trace(id + " Close CWL client");
        IoUtils.closeQuietly(cwlClient, null);

        if (kinesisClient != null) {
            log.trace(id + " Close Kinesis client");
            IoUtils.closeQuietly(kinesisClient, null);
        }

        if (dynamoClient != null) {
            log.trace(id + " Close DynamoDb client");
            IoUtils.closeQuietly(dynamoClient, null);
        }

        if (cwAsyncClient != null) {
            log.trace(id + ": Close CW client");
            IoUtils.closeQuietly(cwAsyncClient, null);
        }

        if (s3Client != null) {
            log.trace(id + ": Close S3 client");
            IoUtils.closeQuietly(s3Client, null);
        }

        if (sqsClient != null) {
            log.trace(id + ": Close SQS client");
            IoUtils.closeQuietly(sqsClient, null);
        }

        // close the credentials provider if it is closeable
        IoUtils.closeIfCloseable(credentials, null);

        log.info(id + " closed");
    }

    /**
     * Stops the running consumer if any and marks the queue disabled. If stop() throws, the
     * consumer stays attached and the failure is only logged, so a later cancel can try again.
     * Throwable is caught so close() can go on to the other queues.
     */
    void cancelSqsConsumer(String name, SqsConsumerConfig conf) {
        SqsConsumer consumer = conf.getConsumer();
        if (consumer == null) {
            conf.setEnabled(false);
        } else {
            log.info(String.format("%s: SQS %s stop consumer request", id, name));

            try {
                consumer.stop();
                conf.setEnabled(false);
                conf.setConsumer(null);
            } catch (Throwable e) {
                log.warn(String.format("%s: SQS %s stop consumer failed", id, name), e);
            }
        }
    }

    private void closeKinesisStreamConsumer(Map.Entry<String, KinesisStreamConfig> entry) {
        cancelKinesisStreamConsumer(entry.getKey(), entry.getValue());
    }

    /**
     * Shuts a stream's scheduler down in up to three steps: a graceful shutdown waited on for 10
     * seconds, a forced shutdown if it did not finish, and a direct stop of the lease coordinator
     * if it is still running. The config is then cleared whatever happened, so the stream can be
     * scheduled again.
     */
    void cancelKinesisStreamConsumer(String name, KinesisStreamConfig conf) {
        KinesisStreamConsumer ks = conf.getConsumer();

        if (ks == null) {
            conf.setScheduled(false);
            return;
        }

        log.info(String.format("%s: Kinesis stream %s shutdown request, state=%s",
                id, name, ks.getState()));

        // Gracefully shutdown
        // return a future: wait until either the scheduler shutdown complete
        // or the timeout occurs
        Future<Boolean> gracefulShutdownFuture = ks.getScheduler().startGracefulShutdown();

        try {
            // A timeout or failure is only logged; the completion check below decides whether a
            // forced shutdown follows.
            gracefulShutdownFuture.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn(id + name + ": shutdown failed: " + e);
        }

        // scheduler may be stuck in the state INITIALIZING
        if (!ks.getScheduler().shutdownComplete()) {
            forceSchedulerShutdown(ks);
        }

        // The lease coordinator can still be running after either shutdown path, which would keep
        // holding leases, so the lease taker and the coordinator are stopped directly.
        if (ks.getScheduler().leaseCoordinator().isRunning()) {
            log.info(id + name + ": lease coordinator hasn't been stopped yet, try again");

            try {
                ks.getScheduler().leaseCoordinator().stopLeaseTaker();
                ks.getScheduler().leaseCoordinator().stop();
            } catch (Exception e) {
                log.warn(id + name + ": lease coordinator shutdown failed: " + e);
            }
        }

        log.info(String.format("%s Kinesis stream %s shutdown complete, state=%s", id, name,
                ks.getState()));

        conf.setScheduled(false);
        conf.setConsumer(null);
    }

    /**
     * Forced shutdown: breaks a stuck initialization, then calls the scheduler's shutdown, stops
     * its executor at once and stops a CloudWatch metrics factory if one is in use. Each step has
     * its own try, so one failure does not skip the rest.
     */
    private void forceSchedulerShutdown(KinesisStreamConsumer entity) {
        Scheduler scheduler = entity.getScheduler();
        log.info(id + entity.getStreamName() + " force shutdown started");

        // if it is in the initialization stage, try to interrupt it
        stopKinesisInitialization(entity, 30000);

        // Runs after the initialization wait, even if the scheduler is still initializing when
        // that wait runs out.
        try {
            scheduler.shutdown();
        } catch (Exception e) {
            log.warn(id + entity.getStreamName() + ": force shutdown failed");
        }

        if (scheduler.executorService() != null) {
            try {
                scheduler.executorService().shutdownNow();
            } catch (Exception e) {
                log.warn(id + entity.getStreamName() + ": executor shutdown failed");
            }
        }

        if (scheduler.metricsFactory() instanceof CloudWatchMetricsFactory) {
            try {
                ((CloudWatchMetricsFactory) scheduler.metricsFactory()).shutdown();
            } catch (Exception e) {
                log.warn(id + entity.getStreamName() + ": metrics factory shutdown failed");
            }
        }
    }

    /**
     * Polls every 100 ms while the worker reports INITIALIZING, for at most waitMs in total (30000
     * ms gives up to 300 rounds). It stops the lease taker once and interrupts the scheduler
     * thread each round. If the calling thread is interrupted, it gives up at once.
     */
    private void stopKinesisInitialization(KinesisStreamConsumer ks, int waitMs) {
        boolean leaseTakerStarted = true;

        while (ks.getState() == WorkerStateChangeListener.WorkerState.INITIALIZING && waitMs > 0) {
            log.info(id + " Interrupting kinesis initialization...");

            if (leaseTakerStarted && ks.getScheduler().leaseCoordinator().isRunning()) {
                ks.getScheduler().leaseCoordinator().stopLeaseTaker();
                leaseTakerStarted = false;
            }

            ks.getThread().interrupt();

            try {
                waitMs -= 100;
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.warn(id + " Stop initializing is interrupted");
                break;
            }
        }
    }

    public boolean isClosed() {
        return status == CLOSED;
    }

    /**
     * Once closed, failures from clients being shut down are expected, so they are logged only at
     * trace level; otherwise they are warnings.
     */
    private void logSyncFailed(String msg, Throwable e) {
        if (isClosed()) {
            if (log.isTraceEnabled()) {
                log.trace(id + msg, e);
            }
        } else {
            log.warn(id + msg, e);
        }
    }

    /**
     * Compares ids only, in line with hashCode, so a different account or region under the same id
     * still counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AwsClient client = (AwsClient) o;

        return id.equals(client.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
