/*
 * Runs AWS VPC flow-log collection as an IPFIX-exportable agent. updateCustomParams and
 * updateListParams only store settings, and they set paramsChanged when a change needs fresh AWS
 * clients. init then calls stop, builds an AwsClientCollection if none is left, and passes it the
 * watch-list records. For a SCHEDULE operation it also sets up the IPFIX exporter, a CloudWatch
 * Logs polling timer and stream or queue scheduling off the caller's thread. sync runs
 * clients.sync under syncLock and exports discovered resources back into the watch-list datasets.
 * agentOp holds the last operation so background work can detect cancellation.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IpfixExportableAgent;
import com.lanvovel.updater.agent.aws.cwl.VpcFlowLogSearchTask;
import com.lanvovel.updater.agent.aws.entity.AwsProfile;
import com.lanvovel.updater.agent.aws.entity.ExternalRole;

import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

import software.amazon.awssdk.utils.IoUtils;
import software.amazon.kinesis.metrics.MetricsLevel;

public class AwsAgent extends IpfixExportableAgent {
    static final int AGENT_ID = 102010;
    /**
     * These IDs tie each CustomParameter built in getCustomParams to its getCustomParameterValue
     * lookup in updateCustomParams, so both places must use the same values.
     */
    private static final int SESSION_DURATION_PARAM_ID = 1;
    private static final int KINESIS_METRICS_LEVEL_PARAM_ID = 2;
    private static final int CWL_REQ_INT_PARAM_ID = 3;
    private static final int S3_CONCURRENCY_PARAM_ID = 4;
    private static final int MTU_PARAM_ID = 5;
    private static final int RATE_LIMIT_PARAM_ID = 6;
    private static final int LOG_LEVEL_PARAM_ID = 7;

    private static final String DEFAULT_SESSION_DURATION = "1h";
    private static final String DEFAULT_CWL_REQ_INT = "30s";
    private static final int DEFAULT_S3_CONCURRENCY = 2;
    private static final int DEFAULT_RATE_LIMIT = 0; //disabled

    /**
     * Static in AwsAgentContext, so every AwsAgent instance shares the same VpcContext and its
     * routes.
     */
    private final VpcContext vpcContext = AwsAgentContext.getVpcContext();

    // AWS clients
    private volatile AwsClientCollection clients;

    /**
     * Created in init only when CWL groups are monitored. It runs the periodic CWL task and the
     * one-shot stream scheduling on one thread, and cancelTimer discards it.
     */
    private Timer timer;
    private TimerTask cwlTask;

    // Custom params
    private String sessionDuration = DEFAULT_SESSION_DURATION;
    private MetricsLevel kclMetricsLevel = MetricsLevel.NONE;
    private String cwlRequestInterval = DEFAULT_CWL_REQ_INT;
    private int s3Concurrency = DEFAULT_S3_CONCURRENCY;
    private int mtu = 1500;
    private int rateLimit = DEFAULT_RATE_LIMIT;
    /**
     * Set when session duration, KCL metrics level, CWL interval, profiles or roles change, which
     * all need rebuilt clients. stop reads it to decide whether a SCHEDULE operation tears clients
     * down, and init clears it.
     */
    private boolean paramsChanged;

    /**
     * Written by stop, which init always calls first. CANCEL makes isClosed true, and SCHEDULE
     * makes readWatchList configure the IPFIX exporter.
     */
    private final AtomicReference<AgentOperation> agentOp = new AtomicReference<>();

    // AWS profiles
    private List<AwsProfile> profiles;
    // AWS IAM roles
    private List<ExternalRole> roles;

    // VPC watch list record set ID
    private final AtomicLong vpcDataSetId = new AtomicLong();
    // VPC records
    private List<DataRecordDto> vpcDataRecords;

    // CWL group watch list record set ID
    private final AtomicLong groupDataSetId = new AtomicLong();
    // CWL group records
    private volatile List<DataRecordDto> groupDataRecords;

    // Kinesis stream watch list record set ID
    private final AtomicLong streamDataSetId = new AtomicLong();
    // Kinesis stream records
    private volatile List<DataRecordDto> streamDataRecords;

    // S3 and SQS watch list record set ID
    private final AtomicLong sqsDataSetId = new AtomicLong();
    // S3 and SQS records
    private volatile List<DataRecordDto> sqsDataRecords;

    // Watch list sync lock
    private final Lock syncLock = new ReentrantLock();

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "Amazon VPC Flow Logs";
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public int getWatchListId() {
        return 0;
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 0 0/1 * * *"; //run per hour
    }

    @Override
    protected Collection<String> buildLoggerCategories() {
        Collection<String> loggerCategories = new HashSet<>();
        loggerCategories.add(AwsAgent.class.getPackage().getName());
        loggerCategories.add("software.amazon.awssdk.http");
        loggerCategories.add("software.amazon.awssdk.services");
        loggerCategories.add("software.amazon.kinesis");
        return loggerCategories;
    }

    @Override
    protected TemplateSet<TemplateRecord> buildTemplateSet() {
        // One template for IPv4 flow records and one for IPv6.
        return new TemplateSet<>(
                VpcIpfixTemplate4Context.getInstance().getTemplateRecord(),
                VpcIpfixTemplate6Context.getInstance().getTemplateRecord());
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        // Each parameter carries its default and is then set to the value in effect. Session
        // duration is bounded to 900 through 43200 seconds.
        CustomParameter sesDurationParam = new CustomParameter(
                SESSION_DURATION_PARAM_ID, "Assume role session duration",
                new TmplDurationFieldTypeDto("duration", 900L, 43200L), DEFAULT_SESSION_DURATION);
        sesDurationParam.setValue(sessionDuration);

        CustomParameter kclMetricsLevelParam = new CustomParameter(
                KINESIS_METRICS_LEVEL_PARAM_ID, "KCL metrics level",
                VpcUtils.buildKclMetricsLevelType(), MetricsLevel.NONE.getName());
        kclMetricsLevelParam.setValue(kclMetricsLevel.getName());

        // Allowed range is 1 to 86400 seconds; the parsed value becomes the CWL timer period in
        // milliseconds.
        CustomParameter cwlIntParam = new CustomParameter(
                CWL_REQ_INT_PARAM_ID, "CloudWatchLogs request interval",
                new TmplDurationFieldTypeDto("duration", 1L, 86400L), DEFAULT_CWL_REQ_INT);
        cwlIntParam.setValue(cwlRequestInterval);

        CustomParameter s3ConcurrencyParam = new CustomParameter(
                S3_CONCURRENCY_PARAM_ID, "S3 concurrency",
                new TmplNumberFieldTypeDto("number", 1L, (long) Integer.MAX_VALUE),
                String.valueOf(DEFAULT_S3_CONCURRENCY));
        s3ConcurrencyParam.setValue(String.valueOf(s3Concurrency));

        // Allowed packet size is 512 to 3800 bytes, with 1500 as the default.
        CustomParameter mtuParam = new CustomParameter(
                MTU_PARAM_ID, "Max IPFIX packet size",
                new TmplNumberFieldTypeDto("number", 512L, 3800L), String.valueOf(1500));
        mtuParam.setValue(String.valueOf(mtu));

        CustomParameter rateParam = new CustomParameter(
                RATE_LIMIT_PARAM_ID, "IPFIX records rate limit",
                new TmplNumberFieldTypeDto("number", 0L, (long) Integer.MAX_VALUE), String.valueOf(DEFAULT_RATE_LIMIT));
        rateParam.setValue(String.valueOf(rateLimit));

        CustomParameter logLevelParam = new CustomParameter(
                LOG_LEVEL_PARAM_ID, "Log level", CustomParamUtils.buildLogLevelType(), Level.INFO.toString());
        logLevelParam.setValue(logLevel.toString());

        return Arrays.asList(sesDurationParam, kclMetricsLevelParam, cwlIntParam, s3ConcurrencyParam, mtuParam, rateParam, logLevelParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        // Check required param values
        String sesDurStr = getCustomParameterValue(params, SESSION_DURATION_PARAM_ID);
        // Every value is parsed before any field is assigned, so a NumberFormatException or a bad
        // interval leaves all earlier settings unchanged.
        long sesDuration = TimeUtils.parseDurationSeconds(sesDurStr);

        MetricsLevel kclMetricsLevel = MetricsLevel.fromName(getCustomParameterValue(params, KINESIS_METRICS_LEVEL_PARAM_ID));

        String intervalStr = getCustomParameterValue(params, CWL_REQ_INT_PARAM_ID);
        long cwlReqInterval = TimeUtils.parseDurationSeconds(intervalStr);
        // A zero period would make Timer.scheduleAtFixedRate throw, so a non-positive interval is
        // rejected here instead of failing later in init.
        if (cwlReqInterval <= 0) {
            throw new IllegalArgumentException("Invalid CloudWatchLogs request interval value: " + intervalStr);
        }

        int s3Concurrency = Integer.parseInt(getCustomParameterValue(params, S3_CONCURRENCY_PARAM_ID));
        int mtu = Integer.parseInt(getCustomParameterValue(params, MTU_PARAM_ID));
        int rate = Integer.parseInt(getCustomParameterValue(params, RATE_LIMIT_PARAM_ID));
        String logLevel = getCustomParameterValue(params, LOG_LEVEL_PARAM_ID);
        setLogLevel(logLevel);

        // Update the required params
        if (TimeUtils.parseDurationSeconds(sessionDuration) != sesDuration) {
            paramsChanged = true;
        }
        sessionDuration = sesDurStr;

        if (this.kclMetricsLevel != kclMetricsLevel) {
            this.kclMetricsLevel = kclMetricsLevel;
            paramsChanged = true;
        }

        if (TimeUtils.parseDurationSeconds(cwlRequestInterval) != cwlReqInterval) {
            paramsChanged = true;
        }
        cwlRequestInterval = intervalStr;

        // S3 concurrency and rate limit go straight to live clients without a rebuild. If clients
        // is null, init passes the new values when it builds them.
        if (this.s3Concurrency != s3Concurrency) {
            this.s3Concurrency = s3Concurrency;
            if (clients != null) {
                clients.setS3Concurrency(this.s3Concurrency);
            }
        }
        if (this.mtu != mtu) {
            this.mtu = mtu;
            // The new packet size is pushed to the exporter wrapper right away.
            exporterWrapper.setMtu(mtu);
        }
        if (rateLimit != rate) {
            rateLimit = rate;
            if (clients != null) {
                clients.setRateLimit(rateLimit);
            }
        }

        log.info("Params: sessionDuration="+sessionDuration+" kclMetricsLevel="+this.kclMetricsLevel
                +" cwl_int="+cwlRequestInterval+" s3_concurrency="+ this.s3Concurrency
                +" mtu="+ this.mtu+" rate="+rateLimit);
    }

    @Override
    public List<WatchListDto> getListParams() {
        return Arrays.asList(
                VpcUtils.buildProfilesWatchList(),
                VpcUtils.buildRolesWatchList(),
                VpcUtils.buildVpcWatchList(),
                VpcUtils.buildStreamWatchList(),
                VpcUtils.buildCWLGroupWatchList(),
                VpcUtils.buildSqsWatchList());
    }

    /**
     * The lists are read by position in the order of getListParams: profiles, roles, VPCs, Kinesis
     * streams, CWL groups and SQS.
     */
    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        if (CollectionUtils.isEmpty(wLists)) {
            return;
        }

        // Profiles are replaced only when the dataset has a non-null record list, so a null
        // dataset keeps the earlier profiles.
        DataSetDto profilesDs = wLists.get(0).getDataSet();
        if (profilesDs != null) {
            List<DataRecordDto> records = profilesDs.getDataRecords();
            if (records != null) {
                profiles = new ArrayList<>(records.size());
                for (int i = 0; i < records.size(); i++) {
                    DataRecordDto r = records.get(i);
                    String[] values = r.getStringValues();
                    // An unnamed record gets a name from its index; for example, the third record
                    // becomes "profile-2".
                    String name = StringUtils.isEmpty(values[0])? "profile-" + i : values[0];
                    profiles.add(new AwsProfile(name, values[1], values[2], values[3]));
                }
                paramsChanged = true;
            }
        }

        // Roles follow the same rule as profiles and are built from the first two record values.
        DataSetDto rolesDs = wLists.get(1).getDataSet();
        if (rolesDs != null) {
            List<DataRecordDto> records = rolesDs.getDataRecords();
            if (records != null) {
                roles = new ArrayList<>(records.size());
                records.forEach(r -> {
                    roles.add(new ExternalRole(r.getValue(0), r.getValue(1)));
                });
                paramsChanged = true;
            }
        }

        // The four resource lists do not set paramsChanged, so a SCHEDULE run applies them to the
        // clients it already has.
        vpcDataRecords = getDataRecords(wLists.get(2), vpcDataSetId, vpcDataRecords);
        streamDataRecords = getDataRecords(wLists.get(3), streamDataSetId, streamDataRecords);
        groupDataRecords = getDataRecords(wLists.get(4), groupDataSetId, groupDataRecords);
        sqsDataRecords = getDataRecords(wLists.get(5), sqsDataSetId, sqsDataRecords);
    }

    @Override
    public synchronized void init(AgentOperation op) {
        // For a SCHEDULE operation with no parameter changes, stop keeps the clients and timer, so
        // the block below is skipped.
        stop(op);

        if (clients == null) {
            try {
                long start = System.nanoTime();
                log.info("Init AWS clients");
                clients = AwsClientCollection.builder()
                        .setLogService(logService)
                        .setExporterWrapper(exporterWrapper)
                        .setContext(vpcContext)
                        .setProfiles(profiles)
                        .setSessionDuration((int) TimeUtils.parseDurationSeconds(sessionDuration))
                        .setRoles(roles)
                        .setKclMetricsLevel(kclMetricsLevel)
                        .setS3Concurrency(s3Concurrency)
                        .build();
                clients.setRateLimit(rateLimit);
                if (log.isDebugEnabled()) {
                    log.debug("AWS clients initialized in " + ((System.nanoTime() - start) / 1_000_000));
                }
            } catch (Throwable e) {
                log.warn("AWS clients init failed: " + e);
                throw e;
            }
        }

        // VPC records are imported once and then dropped, so a later init does not import them
        // again unless updateListParams supplies new ones.
        if (CollectionUtils.isNotEmpty(vpcDataRecords)) {
            vpcContext.importVpcs(vpcDataRecords);
            vpcDataRecords = null;
        }

        if (CollectionUtils.isNotEmpty(streamDataRecords)) {
            // The shard factory is configured before the Kinesis streams are passed in.
            clients.configureShardFactory(exporterWrapper);
            clients.configureKinesisStreams(streamDataRecords);
        }
        if (CollectionUtils.isNotEmpty(groupDataRecords)) {
            clients.configureCWLGroups(groupDataRecords);
        }

        if (CollectionUtils.isNotEmpty(sqsDataRecords)) {
            clients.configureQueues(sqsDataRecords);
        }

        // Operations other than SCHEDULE stop here, after configuring inputs, with no exporter
        // setup, timer or stream scheduling.
        if (op != AgentOperation.SCHEDULE) {
            paramsChanged = false;
            return;
        }

        configureIpfixExporter();

        if (clients.hasMonitoredCWLGroups()) {
            // Schedule CWL flow logs job
            if (timer == null) {
                // Converts seconds to milliseconds; for example, "30s" gives a 30000 ms period,
                // and the first run comes after 5000 ms.
                long delay = TimeUtils.parseDurationSeconds(cwlRequestInterval) * 1000;
                log.info("Schedule CWL flow logs job, t_int=" + delay);
                timer = new Timer("CWL-flow-logs-job");
                cwlTask = new VpcFlowLogSearchTask(clients, exporterWrapper);
                timer.scheduleAtFixedRate(cwlTask, 5_000, delay);
            }
            // schedule shard consumers in a timer context to avoid thread block
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scheduleStreams();
                }
            }, 0);
        } else {
            cancelTimer();
            // schedule shard consumers in a new thread to avoid thread block
            new Thread(this::scheduleStreams).start();
        }

        // Cleared only after setup succeeds. If an exception is thrown above, the flag stays set
        // and the next SCHEDULE stop rebuilds the clients.
        paramsChanged = false;
    }

    /**
     * Runs on a background or timer thread. It first refreshes resources with sync(true), then
     * starts SQS and Kinesis consumers and reports the counts. It reports HTTP 409 when no CWL
     * group, stream or queue is active.
     */
    private void scheduleStreams() {
        try {
            if (isClosed()) {
                log.debug("Agent is canceled, skip schedule streams");
                return;
            }
            sync(true);
            int cntSqs = clients.scheduleSqsConsumers();
            int cntKinesisStreams = clients.scheduleKinesisStreams();
            int cntCwlGroupsMonitored = clients.getMonitoredCwlGroupsCount();
            if (cntCwlGroupsMonitored <= 0 && cntKinesisStreams <= 0 && cntSqs <= 0) {
                logService.warn(HttpURLConnection.HTTP_CONFLICT, "aws.vpc.init.no.input", getName());
            } else {
                logService.info("aws.vpc.init.success", getName(),
                        cntKinesisStreams, cntCwlGroupsMonitored, cntSqs);
            }
        } catch (AgentClosedException e) {
            log.debug("Agent is closed, interrupt schedule streams");
        } catch (Throwable e) {
            // A failure after the agent has closed is expected during shutdown, so it is logged at
            // info level rather than reported as an error.
            if (isClosed()) {
                log.info("Stop schedule streams: "+e);
            } else {
                onScheduleStreamsFailed(e);
            }
        }
    }

    private void onScheduleStreamsFailed(Throwable t) {
        logService.error(HttpURLConnection.HTTP_INTERNAL_ERROR, "aws.vpc.init.failed", getName(), t);
        log.warn("Agent schedule streams failed", t);
    }

    /**
     * The operation is recorded first so that isClosed and readWatchList see it even when stop
     * returns early.
     */
    @Override
    public synchronized void stop(AgentOperation op) {
        agentOp.set(op);
        if (op == AgentOperation.SCHEDULE && !paramsChanged) {
            return;
        }
        cancelTimer();

        if (clients != null) {
            log.info("Close AWS clients");
            try {
                // A close failure is only logged, and clients is nulled anyway, so the next init
                // always builds new ones.
                clients.close();
            } catch (Throwable e) {
                log.warn("AWS clients close failed", e);
            }
            clients = null;
        }
        // The exporter is closed only for operations other than SCHEDULE; getAndSet(null) lets
        // just one caller close a given exporter.
        if (op != AgentOperation.SCHEDULE) {
            INetFlowExporter exp = ipfixExporter.getAndSet(null);
            if (exp != null) {
                log.info("Close IPFIX exporter");
                IoUtils.closeQuietly(exp, null);
            }
        }
    }

    /**
     * cwlTask is cleared only if its cancel succeeds, while timer is cleared whatever happens, so
     * a new Timer is created on the next scheduled init.
     */
    private void cancelTimer() {
        if (cwlTask != null) {
            log.info("Cancel CWL flow logs job");
            try {
                cwlTask.cancel();
                cwlTask = null;
            } catch (Throwable e) {
                log.warn("CWL flow logs job cancel failed: " + e);
            }
        }
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable e) {
                log.warn("Timer cancel failed: " + e);
            }
            timer = null;
        }
    }

    /**
     * A null writer still runs a sync, without interfaces, but builds no watch-list records. A
     * null clients skips the record building too.
     */
    @Override
    public synchronized void readWatchList(Writer out) {
        long start = System.nanoTime();
        if (agentOp.get() == AgentOperation.SCHEDULE) {
            configureIpfixExporter();
        }
        sync(out != null);
        if (out == null || clients == null) {
            return;
        }
        AwsAgentContext.setWlRecords(clients.buildWLRecords());
        if (log.isDebugEnabled()) {
            log.debug("Run in " + ((System.nanoTime() - start) / 1_000_000));
        }
    }

    /**
     * tryLock lets only one thread run clients.sync. Others block until that run ends and then
     * return without syncing again, so they see its results instead of repeating the work.
     */
    private void sync(boolean syncInterfaces) {
        if (isClosed()) {
            return;
        }
        if (syncLock.tryLock()) {
            try {
                long start = System.nanoTime();
                clients.sync(syncInterfaces,
                        records -> {
                            export(groupDataSetId, "CWL group", records);
                            groupDataRecords = records;
                        },
                        records -> {
                            export(streamDataSetId, "Kinesis Stream", records);
                            streamDataRecords = records;
                        },
                        records -> {
                            export(sqsDataSetId, "S3 and SQS", records);
                            sqsDataRecords = records;
                        },
                        records -> export(vpcDataSetId, "VPC", records)
                );
                if (log.isDebugEnabled()) {
                    log.debug("Sync in " + ((System.nanoTime() - start) / 1_000_000));
                }
            } finally {
                syncLock.unlock();
            }
        } else {
            // sync in progress, block until it finishes
            syncLock.lock();
            syncLock.unlock();
        }
    }

    /**
     * Clears the shared watch-list records and the routes in the shared VpcContext.
     */
    @Override
    public void finish() {
        AwsAgentContext.setWlRecords(null);
        vpcContext.cleanRoutes();
    }

    protected boolean isClosed() {
        // Reading clients once into a local keeps the null check and the isClosed call on the same
        // object even if stop nulls the field meanwhile.
        AwsClientCollection c = clients;
        return agentOp.get() == AgentOperation.CANCEL || c == null || c.isClosed();
    }
}
