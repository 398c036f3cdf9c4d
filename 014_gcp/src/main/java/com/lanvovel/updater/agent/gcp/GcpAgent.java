/*
 * Drives a GcpClient that reads from a GCP project subscription and exports through the IPFIX
 * exporter wrapper, and keeps the project ID and subnet data sets on the control service in step
 * with what that client learns. The host stages settings and watch-list records through
 * updateCustomParams and updateListParams, then calls stop and init. init builds a client only
 * when stop has closed it, and for a SCHEDULE run that happens only when paramsChanged is set. A
 * freshly built client is started on its own thread that first uploads the data sets and then
 * subscribes, while readWatchList refreshes the data sets and publishes instance and route lists
 * into GcpAgentContext, which finish clears. The context object is shared by all of these and is
 * locked only while data sets are uploaded.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IpfixExportableAgent;
import com.lanvovel.updater.agent.gcp.entity.GcpRoute;
import com.lanvovel.updater.agent.gcp.entity.SubnetEntity;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;

import io.perfmark.PerfMark;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Strings;
import org.apache.logging.log4j.Level;

public class GcpAgent extends IpfixExportableAgent {

    /**
     * Returned by getId and passed with every data set upload.
     */
    static final int AGENT_ID = 103010;

    /**
     * Parameter IDs used both to build the custom parameters and to look their values up again in
     * updateCustomParams, so the two places must stay in step.
     */
    private static final int GCP_CREDENTIALS_PARAM_ID = 1;
    private static final int GCP_PRJ_ID_PARAM_ID = 2;
    private static final int GCP_SUB_NAME_PARAM_ID = 3;
    private static final int GCP_SUB_PULL_CNT_PARAM_ID = 4;
    private static final int GCP_SUB_THREADS_CNT_PARAM_ID = 5;
    private static final int APPEND_METADATA_PARAM_ID = 6;
    private static final int MTU_PARAM_ID = 7;
    private static final int LOG_LEVEL_PARAM_ID = 8;

    private String credentialsPath;                           // GCP credentials path
    private String projectId;                                 // GCP project ID
    private String subscriptionName;                          // GCP subscription name
    private int subscriptionPullCount = 1;                    // messages pull count on GCP subscription
    private int subscriptionThreadsCount = 4;                 // number of threads processing messages from GCP subscription
    private int appendMetadata = 1;                           // append metadata option: 0 - no, 1 - yes
    private int mtu = 1500;
    /**
     * Set when a setting the client is built from changes; stop then closes the client on a
     * SCHEDULE run so init builds a new one, and init clears it at the end.
     */
    private boolean paramsChanged;
    /**
     * Operation passed to the latest stop call, and init always calls stop first; volatile because
     * isNotClosed reads it from the threads started by init.
     */
    private volatile AgentOperation agentOp;
    /**
     * Shared with every client the builder creates and kept across client rebuilds, so imported
     * project IDs and subnets survive a reconnect.
     */
    private final GcpContext context = new GcpContext();
    /**
     * Null until init builds it and again after stop closes it; init tests for null to decide
     * whether to build a client and subscribe.
     */
    private GcpClient gcpClient;

    /**
     * Passed to getDataRecords with each watch list; an ID of 0 makes the upload methods skip the
     * upload.
     */
    private final AtomicLong projectDataSetId = new AtomicLong();
    /**
     * Records staged by updateListParams and consumed once by init, which imports them into
     * context and then drops them.
     */
    private List<DataRecordDto> projectDataRecords;
    private final AtomicLong subnetDataSetId = new AtomicLong();
    private List<DataRecordDto> subnetDataRecords;

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "Google VPC Flow Logs";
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
        return "0 0 0/1 * * *"; // every hour at 0 minute and 0 second
    }

    @Override
    protected Collection<String> buildLoggerCategories() {
        return Collections.singleton(getClass().getPackage().getName());
    }

    /**
     * Announces all four templates in one set, the IPv4 and IPv6 forms both plain and Ex.
     */
    @Override
    protected TemplateSet<TemplateRecord> buildTemplateSet() {
        return new TemplateSet<TemplateRecord>(
                IpfixTemplate4Context.getInstance().getTemplateRecord(),
                IpfixTemplate6Context.getInstance().getTemplateRecord(),
                IpfixTemplate4ContextEx.getInstance().getTemplateRecord(),
                IpfixTemplate6ContextEx.getInstance().getTemplateRecord()
                );
    }

    /**
     * Reports the eight settings with their current values; number parameters carry their allowed
     * range, for example 1 to 64 for the pull count and 1000 to 3800 for the packet size, and
     * defaults are given as strings.
     */
    @Override
    public List<CustomParameter> getCustomParams() {
        CustomParameter credParam = new CustomParameter(GCP_CREDENTIALS_PARAM_ID, "Credentials path", new TmplStringFieldTypeDto(), "");
        credParam.setValue(credentialsPath);

        CustomParameter prjParam = new CustomParameter(GCP_PRJ_ID_PARAM_ID, "Project ID", new TmplStringFieldTypeDto(), "");
        prjParam.setValue(projectId);

        CustomParameter subParam = new CustomParameter(GCP_SUB_NAME_PARAM_ID, "Subscription name", new TmplStringFieldTypeDto(), "");
        subParam.setValue(subscriptionName);

        CustomParameter subsCntParam = new CustomParameter(GCP_SUB_PULL_CNT_PARAM_ID, "Subscribers count", new TmplNumberFieldTypeDto("number", 1l, 64l), "1");
        subsCntParam.setValue(String.valueOf(subscriptionPullCount));

        CustomParameter threadsCntParam = new CustomParameter(GCP_SUB_THREADS_CNT_PARAM_ID, "Concurrency", new TmplNumberFieldTypeDto("number", 1l, 256l), "4");
        threadsCntParam.setValue(String.valueOf(subscriptionThreadsCount));

        CustomParameter metadataParam = new CustomParameter(APPEND_METADATA_PARAM_ID, "Append metadata", new TmplNumberFieldTypeDto("number", 0l, 1l), "1");
        metadataParam.setValue(String.valueOf(appendMetadata));

        CustomParameter mtuParam = new CustomParameter(MTU_PARAM_ID, "Max IPFIX packet size", new TmplNumberFieldTypeDto("number", 1000l, 3800l), String.valueOf(1500));
        mtuParam.setValue(String.valueOf(mtu));

        CustomParameter logLevelParam = new CustomParameter(LOG_LEVEL_PARAM_ID, "Log level", CustomParamUtils.buildLogLevelType(), Level.INFO.toString());
        logLevelParam.setValue(logLevel.toString());

        return Arrays.asList(credParam, prjParam, subParam, subsCntParam, threadsCntParam, metadataParam, mtuParam, logLevelParam);
    }

    /**
     * All four numbers are parsed first, so a non-numeric value throws before the log level or any
     * field changes. Each value is copied only when it differs. A change to anything the client is
     * built from sets paramsChanged so the next stop and init rebuild it. appendMetadata is
     * instead pushed straight into a live client without a rebuild, and the MTU goes straight to
     * the exporter wrapper as well as forcing a rebuild.
     */
    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        String credPath = getCustomParameterValue(params, GCP_CREDENTIALS_PARAM_ID);
        String project = getCustomParameterValue(params, GCP_PRJ_ID_PARAM_ID);
        String subscription = getCustomParameterValue(params, GCP_SUB_NAME_PARAM_ID);
        int subsCnt = Integer.parseInt(getCustomParameterValue(params, GCP_SUB_PULL_CNT_PARAM_ID));
        int concurrency = Integer.parseInt(getCustomParameterValue(params, GCP_SUB_THREADS_CNT_PARAM_ID));
        int metadata = Integer.parseInt(getCustomParameterValue(params, APPEND_METADATA_PARAM_ID));
        int mtu = Integer.parseInt(getCustomParameterValue(params, MTU_PARAM_ID));
        String logLevel = getCustomParameterValue(params, LOG_LEVEL_PARAM_ID);

        setLogLevel(logLevel);

        // Strings.CS compares case-sensitively and treats two nulls as equal, so a value that
        // stays unset counts as no change.
        if (!Strings.CS.equals(credPath, credentialsPath)) {
            credentialsPath = credPath;
            paramsChanged = true;
        }
        if (!Strings.CS.equals(project, projectId)) {
            projectId = project;
            paramsChanged = true;
        }
        if (!Strings.CS.equals(subscription, subscriptionName)) {
            subscriptionName = subscription;
            paramsChanged = true;
        }
        if (subsCnt != subscriptionPullCount) {
            subscriptionPullCount = subsCnt;
            paramsChanged = true;
        }
        if (concurrency != subscriptionThreadsCount) {
            subscriptionThreadsCount = concurrency;
            paramsChanged = true;
        }
        if (metadata != appendMetadata) {
            appendMetadata = metadata;
            if (gcpClient != null) {
                gcpClient.setAppendMetadata(appendMetadata);
            }
        }
        if (mtu != this.mtu) {
            this.mtu = mtu;
            exporterWrapper.setMtu(this.mtu);
            paramsChanged = true;
        }

        log.info("Params: credPath=" + credentialsPath + " projectId=" + projectId + " subscriptionName=" + subscriptionName +
                " pullCnt=" + subscriptionPullCount + " concurrency=" + subscriptionThreadsCount + " metadata=" + appendMetadata +
                " mtu=" + this.mtu);

        // PerfMark tracing is on only while debug logging is.
        PerfMark.setEnabled(log.isDebugEnabled());
    }

    /**
     * Mirrors the log4j level onto the java.util.logging loggers used by the Google API and gRPC
     * libraries. log4j uses OFF 0, FATAL 100, ERROR 200, WARN 300, INFO 400, DEBUG 500, TRACE 600
     * and the largest int for ALL. So DEBUG and TRACE both land on JUL INFO, ERROR lands on
     * SEVERE, and only ALL reaches JUL ALL.
     */
    @Override
    protected void setLog4jLevel(Level level) {
        super.setLog4jLevel(level);

        // log4j: a higher intLevel means a more verbose level
        int priority = level.intLevel();
        if (priority >= Level.ALL.intLevel()) {
            setJulLevel(java.util.logging.Level.ALL);
        } else if (priority >= Level.INFO.intLevel()) {
            setJulLevel(java.util.logging.Level.INFO);
        } else if (priority >= Level.WARN.intLevel()) {
            setJulLevel(java.util.logging.Level.WARNING);
        } else if (priority >= Level.FATAL.intLevel()) {
            setJulLevel(java.util.logging.Level.SEVERE);
        } else {
            setJulLevel(java.util.logging.Level.OFF);
        }
    }

    private void setJulLevel(java.util.logging.Level level) {
        java.util.logging.Logger.getLogger("com.google.api").setLevel(level);
        java.util.logging.Logger.getLogger("io.grpc").setLevel(level);
        globalLog.info("com.google.api: " + level.getName());
    }

    @Override
    public List<WatchListDto> getListParams() {
        return Arrays.asList(GcpAgentUtils.buildProjectWatchList(), GcpAgentUtils.buildVpcWatchList());
    }

    /**
     * Expects the lists in the order getListParams returns them, projects first and subnets
     * second. A null or empty argument drops any records still waiting for init; otherwise
     * getDataRecords works from each list, its data set ID holder and the records staged before.
     */
    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        if (CollectionUtils.isEmpty(wLists)) {
            projectDataRecords = null;
            subnetDataRecords = null;
            return;
        }
        projectDataRecords = getDataRecords(wLists.get(0), projectDataSetId, projectDataRecords);
        subnetDataRecords = getDataRecords(wLists.get(1), subnetDataSetId, subnetDataRecords);
    }

    /**
     * Calls stop first, so the existing client survives only a SCHEDULE run with unchanged
     * parameters; in every other case it is closed there and built again here.
     */
    @Override
    public void init(AgentOperation op) {
        stop(op);

        final boolean initGcpClient = gcpClient == null;

        if (initGcpClient) {
            log.info("Init GCP client");
            GcpClient.Builder bld = GcpClient.newBuilder();
            bld.setContext(context);
            bld.setCredPath(credentialsPath);
            bld.setProjectId(projectId);
            bld.setSubscriptionName(subscriptionName);
            bld.setPullCnt(subscriptionPullCount);
            bld.setThreadCnt(subscriptionThreadsCount);
            bld.setExporter(exporterWrapper);
            bld.setLogService(logService);
            try {
                gcpClient = bld.build();
            } catch (AgentConfigurationException e) {
                // For RUN_NOW and DRY_RUN a configuration problem is always raised at ERROR level,
                // whatever level the builder reported; other operations rethrow it unchanged.
                if ((op == AgentOperation.RUN_NOW || op == AgentOperation.DRY_RUN) && e.getLevel() != LogLevel.ERROR) {
                    throw new AgentConfigurationException(LogLevel.ERROR, e.getMessage());
                }
                throw e;
            }
        }
        // Set again on each init because updateCustomParams can only push the value into a client
        // that already exists.
        gcpClient.setAppendMetadata(appendMetadata);

        // Staged records are imported once and then dropped, so a later init without new
        // watch-list data keeps what context already holds.
        if (CollectionUtils.isNotEmpty(projectDataRecords)) {
            context.importProjectIds(projectDataRecords);
            projectDataRecords = null;
        }

        // Used only for the sampling export below when an existing client receives new subnet
        // records; it stays null when none were staged.
        Map<Long, SubnetEntity> subnetMap;
        if (CollectionUtils.isNotEmpty(subnetDataRecords)) {
            subnetMap = context.importSubnets(subnetDataRecords);
            subnetDataRecords = null;
        } else {
            subnetMap = null;
        }

        // Added after the imports so the configured project is in the list even when the watch
        // list leaves it out.
        context.addProjectId(projectId);

        gcpClient.init();

        // Only scheduled runs set up the exporter and start background threads.
        if (op == AgentOperation.SCHEDULE) {
            configureIpfixExporter();

            if (initGcpClient) {
                // A new client gets one thread that uploads both data sets and then subscribes; a
                // subscribe failure is always logged but reported to the log service only while
                // the agent is still open.
                new Thread(() -> {
                    updateDataSets();
                    try {
                        gcpClient.subscribe();
                    } catch (Exception ex) {
                        log.warn("subscribe failed", ex);
                        if (isNotClosed()) {
                            logService.warn(500, "gcp.subscribe.failed", ex);
                        }
                    }
                }).start();
            } else {
                // A reused client gets no subscribe thread; only freshly imported subnets, if
                // there are any, are sent through exportSampling on a separate thread.
                if ((subnetMap != null) && !subnetMap.isEmpty()) {
                    new Thread(() -> gcpClient.exportSampling(subnetMap)).start();
                }
            }
        }

        // Cleared only after init succeeds; if building the client throws, the flag keeps its
        // value.
        paramsChanged = false;
    }

    /**
     * Stores the operation before the early return so isNotClosed sees it either way. A SCHEDULE
     * stop with unchanged parameters keeps both the client and the exporter. Any other stop closes
     * the client, and a non-SCHEDULE stop also takes the exporter out of ipfixExporter and closes
     * it.
     */
    @Override
    public void stop(AgentOperation op) {
        agentOp = op;

        if (op == AgentOperation.SCHEDULE && !paramsChanged) {
            return;
        }

        if (gcpClient != null) {
            log.info("Close GCP client");
            closeQuietly(gcpClient);
            gcpClient = null;
        }

        if (op != AgentOperation.SCHEDULE) {
            INetFlowExporter exp = ipfixExporter.getAndSet(null);
            if (exp != null) {
                log.info("Close IPFIX exporter");
                closeQuietly(exp);
            }
        }
    }

    /**
     * Sets up the exporter when the last operation was SCHEDULE and uploads both data sets. When a
     * writer is given, it stores the client's instance and route lists in GcpAgentContext and
     * writes nothing to the writer.
     */
    @Override
    public void readWatchList(Writer out) {
        final long start = System.nanoTime();
        if (agentOp == AgentOperation.SCHEDULE) {
            configureIpfixExporter();
        }
        updateDataSets();

        if (out == null) {
            return;
        }

        // returning any result has no sense

        List<WLRecord> records = gcpClient.getInstances();
        // Duplicates are flagged in place, not removed, before the list is published.
        GcpAgentUtils.markDuplicateWLRecords(records);
        GcpAgentContext.setInstances(records);

        List<GcpRoute> routes = gcpClient.getRoutes();
        // The list is sorted in place and may be swapped for a new list without overlapping
        // routes, so the returned list is the one stored.
        routes = GcpAgentUtils.disjointRoutes(routes);
        GcpAgentContext.setRoutes(routes);

        if (log.isDebugEnabled()) {
            // Dividing elapsed nanoseconds by 1,000,000 gives whole milliseconds; for example
            // 2,500,000 ns logs 2.
            log.debug("Run in " + ((System.nanoTime() - start) / 1_000_000));
        }
    }

    /**
     * Locks context so an upload from init's background thread and one from readWatchList never
     * run at once; project IDs go first, then subnets.
     */
    private void updateDataSets() {
        synchronized (context) {
            updateProjectIdDataSet();
            updateSubnetDataSet();
        }
    }

    /**
     * Syncs the client's subnet cache into context, then uploads it as CSV. A failed sync skips
     * the upload for this round. An empty cache or a data set ID of 0 skips it without a warning,
     * and an export that encodes to zero bytes only logs.
     */
    private void updateSubnetDataSet() {
        try {
            gcpClient.syncSubnets();
        } catch (Exception e) {
            log.warn("Subnets cache sync failed", e);
            if (isNotClosed()) {
                logService.warn(500, "gcp.subnets.sync.failed", e);
            }
            return;
        }
        if (context.getSubnetsSize() == 0) {
            log.info("Subnets cache is empty");
            return;
        }
        try {
            long dsId = subnetDataSetId.get();
            if (dsId != 0) {
                String csvStr = context.exportSubnets();
                if (log.isTraceEnabled()) {
                    log.trace("Subnets data set:\n" + csvStr);
                }
                // Encoded with the protocol charset and streamed from memory to the control
                // service.
                byte[] data = csvStr.getBytes(Const.Protocol.CHARSET);
                if (data.length > 0) {
                    InputStream input = new ByteArrayInputStream(data);

                    log.debug("Updating Subnets data set ...");
                    ctrlService.updateDataSet(getId(), dsId, input);
                } else {
                    log.info("Subnets data set is empty, nothing to update");
                }
            }
        } catch (Exception e) {
            log.warn("Subnets data set update failed", e);
            if (isNotClosed()) {
                logService.warn(500, "gcp.subnets.ds.failed", e);
            }
        }
    }

    /**
     * Unlike the subnet upload, nothing is fetched first; whatever project IDs context holds are
     * exported as CSV and sent when the data set ID is not 0. An empty context only logs a
     * warning.
     */
    private void updateProjectIdDataSet() {
        if (context.getProjectIdsSize() == 0) {
            log.warn("Project IDs data set is empty");
            return;
        }
        try {
            long dsId = projectDataSetId.get();
            if (dsId != 0) {
                String csvStr = context.exportProjectIds();
                if (log.isTraceEnabled()) {
                    log.trace("Project IDs data set:\n" + csvStr);
                }
                byte[] data = csvStr.getBytes(Const.Protocol.CHARSET);
                if (data.length > 0) {
                    InputStream input = new ByteArrayInputStream(data);

                    log.debug("Updating Project IDs data set, size " + context.getProjectIdsSize());
                    ctrlService.updateDataSet(getId(), dsId, input);
                } else {
                    log.info("Project IDs data set is empty, nothing to update");
                }
            }
        } catch (Exception e) {
            log.warn("Project IDs data set update failed", e);
            if (isNotClosed()) {
                logService.warn(500, "gcp.projectId.ds.failed", e);
            }
        }
    }

    /**
     * Drops the published lists after a run so later readers don't see stale instances and routes.
     */
    @Override
    public void finish() {
        GcpAgentContext.setInstances(null);
        GcpAgentContext.setRoutes(null);
    }

    /**
     * Closed when the last operation was CANCEL, or when the client is missing or reports itself
     * closed.
     */
    @Override
    protected boolean isClosed() {
        return !isNotClosed();
    }

    private boolean isNotClosed() {
        // Reads the field once, since stop on another thread may set it to null between the check
        // and the call.
        GcpClient c = gcpClient;
        return (agentOp != AgentOperation.CANCEL) && (c != null) && !c.isClosed();
    }
}
