/*
 * Runs the OCI VCN flow log agent. Custom parameters and the watch lists (key profiles, VCNs,
 * subnets and streams) fill fields and raise paramsChanged. stop then decides whether to close the
 * OciClient, and init rebuilds it and starts stream consumers on a background thread. Syncing the
 * client and exporting the VCN, subnet and stream data sets goes through sync, which syncLock
 * serialises. readingWL tells sync to leave the clients open while readWatchList publishes
 * watch-list records and routes into OciAgentContext. finish clears those published values.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IpfixExportableAgent;
import com.lanvovel.updater.agent.oci.entity.KeyAuthentication;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.lanvovel.updater.agent.oci.entity.WLRecord;
import com.lanvovel.updater.agent.oci.ipfix.VcnIpfixTemplate4Context;
import com.lanvovel.updater.agent.oci.ipfix.VcnIpfixTemplate6Context;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Receive VCN Flow Logs from the Oracle Cloud Infrastructure.
 */
public class OciAgent extends IpfixExportableAgent {
    static final int AGENT_ID = 105010;
    /**
     * These ids link each CustomParameter built in getCustomParams to the value read back by the
     * same id in updateCustomParams.
     */
    private static final int STREAM_CONCURRENCY_PARAM_ID = 1;
    private static final int CONCURRENCY_PARAM_ID = 2;
    private static final int MESSAGES_PER_REQUEST_PARAM_ID = 3;
    private static final int GROUP_NAME_PARAM_ID = 4;
    private static final int MTU_PARAM_ID = 5;
    private static final int LOG_LEVEL_PARAM_ID = 6;

    /**
     * These start values match the default strings declared in getCustomParams.
     */
    private String streamGroupCursorName = "EDFN";
    private int streamMessagesPerRequest = 1000;
    private int streamConcurrency = 1;
    private int concurrency = 1;
    private int mtu = 1500;
    /**
     * Set when a setting the client is built from changes, or when key profiles are reloaded. It
     * makes a SCHEDULE stop close the client so that init rebuilds it, and init clears it at its
     * end. An MTU change does not set it.
     */
    private boolean paramsChanged;
    /**
     * Holds the last operation passed to stop, which init always calls first. It is volatile
     * because isClosed and readWatchList read it from other threads.
     */
    private volatile AgentOperation agentOp;

    // key authentication profiles list
    private List<KeyAuthentication> profiles;

    /**
     * Per-data-set id holders, passed to the inherited getDataRecords and export helpers.
     */
    private final AtomicLong vcnDataSetId = new AtomicLong();
    private final AtomicLong subnetDataSetId = new AtomicLong();
    private final AtomicLong streamDataSetId = new AtomicLong();
    /**
     * Stream records waiting to be imported. init consumes them and resets this to null so the
     * same records are not imported twice.
     */
    private List<DataRecordDto> streamDataRecords;

    private final OciContext context = new OciContext();
    /**
     * Volatile because init and stop replace or null the client while the stream-scheduling thread
     * and readWatchList read it.
     */
    private volatile OciClient client;
    /**
     * True while readWatchList runs. While it is set, sync keeps the clients open and a sync
     * triggered by init is skipped.
     */
    private final AtomicBoolean readingWL = new AtomicBoolean();
    private final Lock syncLock = new ReentrantLock();

    @Override
    protected Collection<String> buildLoggerCategories() {
        return Set.of(getClass().getPackage().getName());
    }

    @Override
    protected TemplateSet<TemplateRecord> buildTemplateSet() {
        return new TemplateSet<>(
                VcnIpfixTemplate4Context.getInstance().getTemplateRecord(),
                VcnIpfixTemplate6Context.getInstance().getTemplateRecord()
        );
    }

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "OCI VCN Flow Logs";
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
        return "0 0 0/1 * * *"; // hourly
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        final CustomParameter streamConcurrencyParam = new CustomParameter(STREAM_CONCURRENCY_PARAM_ID,
                "Streaming concurrency",
                new TmplNumberFieldTypeDto("number", 1L, 64L),
                "1");
        streamConcurrencyParam.setValue(String.valueOf(streamConcurrency));

        final CustomParameter concurrencyParam = new CustomParameter(CONCURRENCY_PARAM_ID,
                "Concurrency",
                new TmplNumberFieldTypeDto("number", 1L, 512L),
                "1");
        concurrencyParam.setValue(String.valueOf(concurrency));

        final CustomParameter messagesPerReqParam = new CustomParameter(MESSAGES_PER_REQUEST_PARAM_ID,
                "Stream messages/request",
                new TmplNumberFieldTypeDto("number", 1L, 10_000L),
                "1000");
        messagesPerReqParam.setValue(String.valueOf(streamMessagesPerRequest));

        final CustomParameter groupParam = new CustomParameter(GROUP_NAME_PARAM_ID,
                "Stream group cursor name",
                new TmplStringFieldTypeDto(),
                "EDFN");
        groupParam.setValue(streamGroupCursorName);

        final CustomParameter mtuParam = new CustomParameter(MTU_PARAM_ID,
                "Max IPFIX packet size",
                new TmplNumberFieldTypeDto("number", 512L, 3800L),
                String.valueOf(1500));
        mtuParam.setValue(String.valueOf(mtu));

        final CustomParameter logLevelParam = new CustomParameter(LOG_LEVEL_PARAM_ID,
                "Log level",
                CustomParamUtils.buildLogLevelType(),
                Level.INFO.toString());
        logLevelParam.setValue(logLevel.toString());

        return Arrays.asList(streamConcurrencyParam, concurrencyParam, messagesPerReqParam, groupParam, mtuParam, logLevelParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        // The locals shadow the fields, so the fields are reached through "this" or by their other
        // names. A non-numeric value makes Integer.parseInt throw NumberFormatException before any
        // field is changed.
        final int streamConcurrency = Integer.parseInt(getCustomParameterValue(params, STREAM_CONCURRENCY_PARAM_ID));
        final int concurrency = Integer.parseInt(getCustomParameterValue(params, CONCURRENCY_PARAM_ID));
        final int msgsPerRequest = Integer.parseInt(getCustomParameterValue(params, MESSAGES_PER_REQUEST_PARAM_ID));
        final String groupName = StringUtils.defaultIfBlank(getCustomParameterValue(params, GROUP_NAME_PARAM_ID),
                "EDFN");
        final int mtu = Integer.parseInt(getCustomParameterValue(params, MTU_PARAM_ID));
        final String logLevel = getCustomParameterValue(params, LOG_LEVEL_PARAM_ID);

        // The log level is applied on every call, while the other values are compared against the
        // current fields. For example, changing concurrency from 1 to 4 sets paramsChanged, and
        // the next SCHEDULE cycle then closes the client and rebuilds it.
        setLogLevel(logLevel);
        if (streamConcurrency != this.streamConcurrency) {
            this.streamConcurrency = streamConcurrency;
            paramsChanged = true;
        }
        if (concurrency != this.concurrency) {
            this.concurrency = concurrency;
            paramsChanged = true;
        }
        if (msgsPerRequest != streamMessagesPerRequest) {
            streamMessagesPerRequest = msgsPerRequest;
            paramsChanged = true;
        }
        if (!groupName.equals(streamGroupCursorName)) {
            streamGroupCursorName = groupName;
            paramsChanged = true;
        }
        if (mtu != this.mtu) {
            this.mtu = mtu;
            // The MTU goes straight to the exporter wrapper without raising paramsChanged, so
            // changing it never forces the client to be rebuilt.
            exporterWrapper.setMtu(this.mtu);
        }
        log.info("Params: streamConcurrency=" + this.streamConcurrency + " concurrency=" + this.concurrency +
                " messagesPerRequest=" + streamMessagesPerRequest + " streamGroupName=" + streamGroupCursorName +
                " mtu=" + this.mtu);
    }

    @Override
    protected void setLog4jLevel(Level level) {
        // The agent's own categories take the level exactly as given. Only the local copy is
        // shifted for the SDK category.
        super.setLog4jLevel(level);

        // For example, an agent level of DEBUG sets com.oracle.bmc to INFO. WARN, ERROR and every
        // other level pass through unchanged.
        switch (level.getStandardLevel()) {
            case TRACE:
                level = Level.DEBUG;
                break;
            case DEBUG:
                level = Level.INFO;
                break;
            case INFO:
                level = Level.WARN;
                break;
            default:
                break;
        }

        // the OCI SDK logs one level less verbose than the agent
        globalLog.info("com.oracle.bmc: " + level);
        Configurator.setLevel("com.oracle.bmc", level);
    }

    @Override
    public List<WatchListDto> getListParams() {
        // The order is fixed: profiles, VCNs, subnets, streams. updateListParams reads the
        // returned lists back by these exact positions.
        return Arrays.asList(
                OciAgentUtils.buildProfilesWatchList(),
                OciAgentUtils.buildVcnWatchList(),
                OciAgentUtils.buildSubnetWatchList(),
                OciAgentUtils.buildStreamWatchList()
        );
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        // A null or empty list leaves the profiles and stream records as they were.
        if (CollectionUtils.isEmpty(wLists)) {
            return;
        }

        final DataSetDto profilesDs = wLists.get(0).getDataSet();
        if (profilesDs != null) {
            final List<DataRecordDto> records = profilesDs.getDataRecords();
            if (records != null) {
                profiles = new ArrayList<>(records.size());
                for (int i = 0; i < records.size(); i++) {
                    final DataRecordDto r = records.get(i);
                    // The columns are read by position: name, tenancy, user, fingerprint, private
                    // key file, pass phrase, region. A blank name becomes "profile-" plus the
                    // record index, so an unnamed third record is called profile-2.
                    final String[] values = r.getStringValues();
                    final String name = StringUtils.isEmpty(values[0]) ?
                            "profile-" + i : values[0];
                    profiles.add(KeyAuthentication.builder()
                            .setName(name)
                            .setTenancyId(values[1])
                            .setUserId(values[2])
                            .setFingerprint(values[3])
                            .setPrivateKeyFile(values[4])
                            .setPassPhrase(values[5].toCharArray())
                            .setDefaultRegion(values[6])
                            .build());
                }
                // Any non-null record list replaces every profile and marks the parameters
                // changed, even when the contents are identical.
                paramsChanged = true;
            }
        }

        // The VCN and subnet results are discarded. Only the stream result is kept, with the
        // previous pending list passed back in.
        getDataRecords(wLists.get(1), vcnDataSetId, null);
        getDataRecords(wLists.get(2), subnetDataSetId, null);
        streamDataRecords = getDataRecords(wLists.get(3), streamDataSetId, streamDataRecords);
    }

    @Override
    public void init(AgentOperation op) {
        // Calling stop first records the operation and closes the client when needed. A client is
        // built only if none is left afterwards, so a SCHEDULE with no changes keeps the existing
        // client and its current settings.
        stop(op);

        boolean initClient = client == null;
        if (initClient) {
            client = OciClient.builder()
                    .setContext(context)
                    .setLogService(logService)
                    .setAuthenticationList(profiles)
                    .setFlowLogsConcurrency(concurrency)
                    .setStreamConcurrency(streamConcurrency)
                    .setStreamGroupCursorName(streamGroupCursorName)
                    .setStreamMessagesPerRequest(streamMessagesPerRequest)
                    .setExporter(exporterWrapper)
                    .build();
        }
        boolean hasStreamChanges = false;
        if (CollectionUtils.isNotEmpty(streamDataRecords)) {
            hasStreamChanges = context.importStreams(streamDataRecords);
            streamDataRecords = null;
        }
        if (op == AgentOperation.SCHEDULE) {
            configureIpfixExporter();
            // Stream consumers are restarted only for a freshly built client or when the imported
            // stream records changed the context.
            if (initClient || hasStreamChanges) {
                new Thread(this::scheduleStreamConsumers).start(); // non-blocking
            }
        }
        paramsChanged = false;
    }

    @Override
    public void stop(AgentOperation op) {
        agentOp = op;
        // A SCHEDULE with unchanged parameters only records the operation and keeps the running
        // client.
        if (op == AgentOperation.SCHEDULE && !paramsChanged) {
            return;
        }
        if (client != null) {
            log.info("Close OCI client");
            closeQuietly(client);
            client = null;
        }
        // Any operation other than SCHEDULE also drops the cached OCI data and the IPFIX exporter.
        // getAndSet ensures only one caller receives and closes a given exporter.
        if (op != AgentOperation.SCHEDULE) {
            context.clear();
            final INetFlowExporter exp = ipfixExporter.getAndSet(null);
            if (exp != null) {
                log.info("Close IPFIX exporter");
                closeQuietly(exp);
            }
        }
    }

    @Override
    public void readWatchList(Writer out) {
        readingWL.set(true);
        try {
            final long start = System.nanoTime();
            // This sync runs even while stream scheduling is in progress, because the readingWL
            // skip in sync applies only to init-triggered calls.
            sync(false);
            if (agentOp == AgentOperation.SCHEDULE && client.getEnabledStreamsSize() > 0) {
                configureIpfixExporter();
            }
            // The writer is used only as this null check. Nothing is written to it, and the
            // results go to OciAgentContext instead.
            if (out == null) {
                return;
            }

            client.initClients();

            final List<WLRecord> records = client.getWatchListRecords();
            if (records == null || client.isClosed()) {
                return;
            }
            // Duplicates are marked before the list is published, so readers of OciAgentContext
            // see the marked records.
            OciAgentUtils.markDuplicateWLRecords(records);
            OciAgentContext.setWlRecords(records);

            // The routes are then read from the shared context and published as references through
            // OciAgentContext.
            client.getRoutes();
            final List<Route4> routes4 = context.getRoutes();
            final List<Route6> routes6 = context.getRoutes6();
            OciAgentContext.setRoutes(routes4);
            OciAgentContext.setRoutes6(routes6);

            if (log.isDebugEnabled()) {
                log.debug("Run in " + (System.nanoTime() - start) / 1_000_000);
            }
        } finally {
            // The flag is cleared first, and the clients are closed only if no sync holds the lock
            // at that moment, so a sync in progress is not cut off mid-call.
            readingWL.set(false);
            if (syncLock.tryLock()) {
                try {
                    client.closeClients();
                } finally {
                    syncLock.unlock();
                }
            }
        }
    }

    /**
     * Runs on the thread started by init. Throwable is caught so that a failure is reported rather
     * than silently ending the thread.
     */
    private void scheduleStreamConsumers() {
        if (isClosed()) {
            log.debug("Agent is canceled, skip schedule streams");
            return;
        }
        try {
            sync(true);
            // A count of zero is reported as a warning with code 409. A positive count is reported
            // through logService at info level.
            final int cnt = client.scheduleStreamConsumers();
            if (cnt > 0) {
                logService.info("oci.streams.init.success", cnt);
            } else {
                logService.warn(409, "oci.empty.stream.list");
            }
        } catch (Throwable t) {
            // A failure raised after stop or cancel is expected, so it is logged only at debug
            // level.
            if (isClosed()) {
                log.debug("Agent is closed, stop stream scheduling: " + t);
            } else {
                log.warn("Agent schedule streams failed", t);
                logService.error(500, "oci.streams.init.failed", getName(), t);
            }
        }
    }

    private void sync(boolean initAgent) {
        // This parses as isClosed() OR (initAgent AND readingWL). Only init-triggered syncs give
        // way to a watch-list read.
        if (isClosed() || initAgent && readingWL.get()) {
            return;
        }

        // Only one thread performs the sync. A caller that loses tryLock waits for that sync to
        // finish and returns without syncing again, relying on the data it just produced.
        if (syncLock.tryLock()) {
            try {
                final long start = System.nanoTime();
                try {
                    client.sync();
                } finally {
                    if (!readingWL.get()) {
                        client.closeClients(); // keep clients open while the watch list is being read
                    }
                }
                // The three data sets are exported from the context only after client.sync
                // succeeds. If it throws, the exports are skipped and the exception propagates
                // once the lock is released.
                export(vcnDataSetId, "Virtual Cloud Networks", context.exportNetworks());
                export(subnetDataSetId, "VCN Subnets", context.exportSubnets());
                export(streamDataSetId, "Streams", context.exportStreams());
                if (log.isDebugEnabled()) {
                    log.debug("Sync in " + (System.nanoTime() - start) / 1_000_000);
                }
            } finally {
                syncLock.unlock();
            }
        } else {
            // block until the lock is released and then quit
            syncLock.lock();
            syncLock.unlock();
        }
    }

    @Override
    public void finish() {
        // Clears the routes in both the instance context and the static holders, and the published
        // watch-list records, once a run finishes.
        context.setRoutes(null);
        context.setRoutes6(null);

        OciAgentContext.setRoutes(null);
        OciAgentContext.setRoutes6(null);
        OciAgentContext.setWlRecords(null);
    }

    @Override
    protected boolean isClosed() {
        // The volatile client is read once, so the null check and the isClosed call act on the
        // same instance even if stop nulls the field meanwhile.
        final OciClient c = client;
        return agentOp == AgentOperation.CANCEL || c == null || c.isClosed();
    }
}
