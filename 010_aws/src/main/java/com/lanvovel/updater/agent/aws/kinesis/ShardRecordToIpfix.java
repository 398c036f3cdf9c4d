/*
 * Processes records from one Kinesis shard. Each record is gzip-decompressed and parsed as JSON
 * with logGroup, logStream, owner and logEvents fields. Each event message goes to a
 * VpcFlowLogExporter, which writes IPFIX data sets. The exporter is given a shared queue; if
 * entries are found in it after a batch, they are drained on a Timer thread, and an AtomicBoolean
 * keeps that to one drain at a time. On lease loss, shard end or shutdown, the timer is cancelled
 * and the queue is drained once more on a new thread.
 */
package com.lanvovel.updater.agent.aws.kinesis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.updater.agent.aws.VpcContext;
import com.lanvovel.updater.agent.aws.VpcFlowLogExporter;
import com.lanvovel.updater.agent.aws.VpcUtils;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.utils.IoUtils;
import software.amazon.kinesis.lifecycle.events.InitializationInput;
import software.amazon.kinesis.lifecycle.events.LeaseLostInput;
import software.amazon.kinesis.lifecycle.events.ProcessRecordsInput;
import software.amazon.kinesis.lifecycle.events.ShardEndedInput;
import software.amazon.kinesis.lifecycle.events.ShutdownRequestedInput;
import software.amazon.kinesis.processor.ShardRecordProcessor;
import software.amazon.kinesis.retrieval.KinesisClientRecord;

public final class ShardRecordToIpfix implements ShardRecordProcessor
{
    private static final Log log = LogFactory.getLog(ShardRecordToIpfix.class);

    private final IpfixExporterWrapper exporter;
    private final IExporterIPAware<VpcFlowLog> client;
    private final VpcContext context;

    /**
     * Set by initialize and used only as a log prefix.
     */
    private String shardId;
    /**
     * Runs drain tasks on its own background thread.
     */
    private final Timer flowLogsProcessor = new Timer();
    /**
     * Filled through the batch exporters and polled by the drain threads, hence a concurrent
     * queue.
     */
    private final Queue<VpcFlowLog> flowLogsWithoutExporter = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a drain is scheduled until exportFlowLogs has emptied the queue.
     */
    private final AtomicBoolean flowLogsAreProcessing = new AtomicBoolean(false);

    public ShardRecordToIpfix(
            IpfixExporterWrapper exporter,
            IExporterIPAware<VpcFlowLog> client,
            VpcContext context)
    {
        this.exporter = exporter;
        this.client = client;
        this.context = context;
    }

    @Override
    public void initialize(InitializationInput initializationInput)
    {
        shardId = initializationInput.shardId();
        log.info(shardId + ": init");
    }

    @Override
    public void processRecords(ProcessRecordsInput processRecordsInput)
    {
        if (log.isDebugEnabled()) {
            log.debug(shardId + ": process records: " + processRecordsInput.records().size());
        }

        // The template is sent before each batch so a collector can decode the data sets that
        // follow.
        exporter.sendTemplate();

        // Built once per batch. Account, interface and parser are reset on it for each record
        // below, and its counters feed the stat line after the flush.
        VpcFlowLogExporter flowLogExp = new VpcFlowLogExporter(exporter, client, flowLogsWithoutExporter);

        for (KinesisClientRecord r : processRecordsInput.records())
        {
            String msg = null;

            try {
                msg = getJsonMessage(r);
                JsonObject obj = JsonParser.parseString(msg).getAsJsonObject();

                String logGroup = getJsonStringProperty(obj, "logGroup");

                // Records whose logGroup, logEvents or logStream is missing are skipped without
                // logging. getJsonStringProperty turns empty strings into null, so the logStream
                // null check also catches empty streams.
                if (StringUtils.isEmpty(logGroup)) {
                    continue;
                }

                JsonArray events = obj.getAsJsonArray("logEvents");

                if (events == null) {
                    continue;
                }

                String logStream = getJsonStringProperty(obj, "logStream");

                if (logStream == null) {
                    continue;
                }

                // The interface id comes from the log stream name. The parser is chosen by log
                // group, interface id and the traffic type read from that same name.
                String eniId = VpcUtils.getEniIdFromLogStreamName(logStream);
                flowLogExp.setAccountId(getJsonStringProperty(obj, "owner"));
                flowLogExp.setInterfaceId(eniId);
                flowLogExp.setParser(context.getLogParser(logGroup, eniId, VpcUtils.getLogStreamTrafficType(logStream)));

                for (JsonElement e: events)
                {
                    String flStr = getJsonStringProperty(e.getAsJsonObject(), "message");

                    if (flStr != null) {
                        flowLogExp.export(flStr);
                    }
                }
            } catch (Exception e) {
                // Any failure, including bad gzip or JSON, ends this record only; events already
                // exported stay sent. The message is logged only at trace level, and it may still
                // be null if decompression failed.
                if (log.isTraceEnabled()) {
                    log.warn("FlowLog write failed: \n" + msg, e);
                } else {
                    log.warn("FlowLog write failed: " + e);
                }
            }
        }

        // Flush pushes out any partly filled data set before the counts are read.
        flowLogExp.flush();
        log.info(String.format("%s stat: events=%d ipfix_msgs=%d",
                shardId, flowLogExp.getRecordsCount(), flowLogExp.getDataSetCount()));

        if (flowLogsWithoutExporter.size() > 0) {
            log.info(shardId + " flow logs queue size: " + flowLogsWithoutExporter.size());

            // compareAndSet lets only the first batch that finds a non-empty queue schedule a
            // drain, with zero delay. Later batches rely on that task to take their entries too.
            if (flowLogsAreProcessing.compareAndSet(false, true)) {
                flowLogsProcessor.schedule(new FlowLogsProcessor(flowLogExp), 0);
            }
        }
    }

    private static String getJsonMessage(KinesisClientRecord r) throws IOException
    {
        // Copies the remaining bytes of the record buffer; get advances the buffer's position.
        byte[] data = new byte[r.data().remaining()];
        r.data().get(data);
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IoUtils.toUtf8String(input);
        }
    }

    private static String getJsonStringProperty(JsonObject obj, String propName) {
        JsonPrimitive jp = obj.getAsJsonPrimitive(propName);
        // A missing property and an empty string both yield null. getAsJsonPrimitive throws if the
        // property is an object or array, and processRecords' catch handles that.
        return jp != null ? StringUtils.defaultIfEmpty(jp.getAsString(), null) : null;
    }

    @Override
    public void leaseLost(LeaseLostInput leaseLostInput)
    {
        log.info(shardId + ": lease lost");

        // Unlike shardEnded and shutdownRequested, this path does not checkpoint.
        onShutdown();
    }

    @Override
    public void shardEnded(ShardEndedInput shardEndedInput)
    {
        try {
            log.info(shardId + ": shard end");
            // Checkpointing at shard end marks the shard as fully processed. A failure is only
            // logged, and shutdown proceeds anyway.
            shardEndedInput.checkpointer().checkpoint();
        } catch (Exception e) {
            log.error(shardId + ": shard end failed", e);
        }

        onShutdown();
    }

    @Override
    public void shutdownRequested(ShutdownRequestedInput shutdownRequestedInput)
    {
        try {
            log.info(shardId + ": shutdown");
            shutdownRequestedInput.checkpointer().checkpoint();
        } catch (Exception e) {
            log.warn(shardId + ": shutdown failed", e);
        }

        onShutdown();
    }

    private void onShutdown()
    {
        try {
            // Cancelling stops future drain tasks; a task that is already running still finishes.
            flowLogsProcessor.cancel();

            if (flowLogsWithoutExporter.size() > 0)
            {
                // Remaining entries are drained on a new thread so the callback returns promptly;
                // this exporter gets a null queue.
                new Thread(() -> exportFlowLogs(new VpcFlowLogExporter(exporter, client, null))).start();
            }
        } catch (Exception e) {
            log.warn(shardId + " logs queue timer cancel failed", e);
        }
    }

    private void exportFlowLogs(ILogExporter<VpcFlowLog> flowLogExp)
    {
        try {
            int count = 0;
            // dsCount is read first so the logged ipfix_msgs covers only this drain. For example,
            // 10 before and 13 after the flush logs 3.
            int dsCount = flowLogExp.getDataSetCount();
            VpcFlowLog flowLog;

            try {
                while ((flowLog = flowLogsWithoutExporter.poll()) != null)
                {
                    flowLogExp.export(flowLog);
                    count++;
            }
            } finally {
                // Cleared in finally so a failed export does not block future scheduling. Entries
                // added after the poll loop ends wait for the next batch to schedule a drain.
                flowLogsAreProcessing.set(false);
            }

            flowLogExp.flush();

            log.info(String.format("%s queue stat: events=%d ipfix_msgs=%d",
                    shardId, count, flowLogExp.getDataSetCount() - dsCount));
        } catch (Throwable e) {
            // Throwable is caught so an error cannot end the Timer thread, which would stop all
            // later drains.
            log.warn("FlowLogs export failed", e);
        }
    }

    /**
     * Timer task that runs exportFlowLogs with the batch exporter it was scheduled with.
     */
    private class FlowLogsProcessor extends TimerTask
    {
        private final ILogExporter<VpcFlowLog> flowLogExp;

        private FlowLogsProcessor(ILogExporter<VpcFlowLog> flowLogExp) {
            this.flowLogExp = flowLogExp;
        }

        @Override
        public void run() {
            exportFlowLogs(flowLogExp);
        }
    }
}
