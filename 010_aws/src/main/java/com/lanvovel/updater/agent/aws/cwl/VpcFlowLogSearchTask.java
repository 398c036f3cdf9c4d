/*
 * Polls CloudWatch Logs for new VPC flow log events from every open AWS client and exports them
 * through an IPFIX exporter. run sends the template first, then calls beforeSyncLogStream and
 * afterSyncLogStream around one pass over all clients, and keeps a failure in one client from
 * affecting the others. processLogs reads each group/stream pair from just after its stored last
 * timestamp, sends each message through one VpcFlowLogExporter that is reused across streams, and
 * then moves the stored timestamp forward to the newest event seen.
 */
package com.lanvovel.updater.agent.aws.cwl;

import com.lanvovel.flowlog.ILogExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.updater.agent.aws.AwsClient;
import com.lanvovel.updater.agent.aws.AwsClientCollection;
import com.lanvovel.updater.agent.aws.VpcContext;
import com.lanvovel.updater.agent.aws.VpcFlowLogExporter;
import com.lanvovel.updater.agent.aws.VpcUtils;
import com.lanvovel.updater.agent.aws.entity.GroupStreamPair;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

import java.util.Collection;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.cloudwatchlogs.model.GetLogEventsRequest;

public final class VpcFlowLogSearchTask extends TimerTask {
    private static final Log log = LogFactory.getLog(VpcFlowLogSearchTask.class);

    /**
     * Number of pages (GetLogEvents responses) allowed inside one second before GetLogEventsLimit
     * sleeps.
     */
    private static final int GET_LOG_EVENTS_LIMIT = 10;
    private final AwsClientCollection clients;
    private final IpfixExporterWrapper exporter;
    private final VpcContext context;

    public VpcFlowLogSearchTask(AwsClientCollection clients, IpfixExporterWrapper exporter) {
        this.clients = clients;
        this.exporter = exporter;
        this.context = clients.getContext();
    }

    @Override
    public void run() {
        try {
            // The IPFIX template goes out before any data records of this run.
            exporter.sendTemplate();
            clients.getContext().beforeSyncLogStream();

            // Closed clients are skipped, and an Exception from one client is logged so the loop
            // carries on with the next account.
            clients.forEach(awsClient -> {
                try {
                    if (!awsClient.isClosed()) {
                        processLogs(awsClient);
                    }
                }
                catch (Exception e) {
                    log.warn(awsClient.getId() + " CWL failed", e);
                }
            });

            // Reached only if nothing escapes the loop: per-client Exceptions are caught above,
            // but an Error, or a failure in sendTemplate or beforeSyncLogStream, skips it.
            clients.getContext().afterSyncLogStream();
        }
        catch (Throwable e) {
            log.warn("CWL search task failed", e);
        }
    }

    /**
     * A null stream list returns before any export or stat line; an empty list logs zero counts.
     */
    private void processLogs(AwsClient awsClient) {
        final Collection<GroupStreamPair> groupStreams = awsClient.findLogStreams();
        if (groupStreams == null) {
            return;
        }

        // A new throttle is created for each client pass, so the per-second page count is kept
        // separately for each client.
        final GetLogEventsLimit limit = new GetLogEventsLimit();
        // Interface id and parser are replaced for each stream below, while the record and
        // data-set counts add up across all streams for the stat line.
        final VpcFlowLogExporter flowLogExp = new VpcFlowLogExporter(exporter, awsClient, null, awsClient.getAccount(), null);

        for (final GroupStreamPair p : groupStreams) {
            if (log.isDebugEnabled()) {
                log.debug(p + " search from " + p.getLastEventTimestamp());
            }

            // AtomicLong lets the lambda update it. Starting at the stored timestamp means a
            // stream with no new events keeps its position.
            final AtomicLong endTime = new AtomicLong(p.getLastEventTimestamp());

            // The interface id comes from the stream name, and together with the group name and
            // traffic type it selects the parser for this stream's line format.
            String eniId = VpcUtils.getEniIdFromLogStreamName(p.getStreamName());
            flowLogExp.setInterfaceId(eniId);
            flowLogExp.setParser(context.getLogParser(p.getGroupName(), eniId, VpcUtils.getLogStreamTrafficType(p.getStreamName())));

            // startTime is the stored timestamp plus one, so a stored 1000 reads from 1001 and
            // events at exactly 1000 are not read again.
            awsClient.getCWLClient()
                .getLogEventsPaginator(
                    GetLogEventsRequest.builder()
                        .logGroupName(p.getGroupName())
                        .logStreamName(p.getStreamName())
                        .startTime(p.getLastEventTimestamp() + 1)
                        .build()
                )
                .stream().forEach(eventResp -> {
                eventResp.events().forEach(event -> {
                    // A message that fails to export is logged and skipped, but its timestamp
                    // still advances endTime, so it is not read again on the next run.
                    try {
                        flowLogExp.export(event.message());
                    }
                    catch (Exception e) {
                        // At trace level the raw event and the full stack trace are logged; at
                        // other levels only the exception text is logged.
                        if (log.isTraceEnabled()) {
                            log.trace(event.timestamp() + ": " + event.message());
                            log.warn(awsClient.getId() + " FlowLog write failed", e);
                        }
                        else {
                            log.warn(awsClient.getId() + " FlowLog write failed: " + e);
                        }
                    }

                    // Keeping the maximum rather than the latest timestamp means events that
                    // arrive out of order never move the position backward.
                    if (event.timestamp() > endTime.get()) {
                        endTime.set(event.timestamp());
                    }
                });
                // Called once per page, so each GetLogEvents response counts as one request.
                limit.check(flowLogExp);
            });

            // Buffered records of this stream are flushed before its position advances. If flush
            // throws, the timestamp stays unchanged and the remaining streams of this client are
            // skipped.
            flowLogExp.flush();
            p.setLastEventTimestamp(endTime.get());
        }

        // Counts cover every stream of this client since the exporter was created above.
        log.info(String.format("%s CWL stat: events=%d ipfix_msgs=%d", awsClient.getId(),
                flowLogExp.getRecordsCount(), flowLogExp.getDataSetCount()));
    }

    /**
     * Throttles GetLogEvents requests.
     */
    private static class GetLogEventsLimit {
        /**
         * start marks the beginning of the current window, and requests counts the pages seen in
         * it.
         */
        private long start = System.nanoTime();
        private int requests;

        /**
         * Once GET_LOG_EVENTS_LIMIT requests were made in less than a second, flushes
         * the exporter and sleeps for the rest of that second.
         *
         * @param flowLogExp flow log exporter
         */
        public void check(ILogExporter<VpcFlowLog> flowLogExp) {
            // Example: if the 10th page comes 400 ms after start, delta is 1e9 − 4e8 = 6e8 ns, so
            // it flushes and sleeps 600 ms. If it comes after 1.2 s, delta is negative and there
            // is no sleep. In both cases the window resets.
            if (++requests >= GET_LOG_EVENTS_LIMIT) {
                long delta = 1000_000_000 - (System.nanoTime() - start);
                if (delta > 0) {
                    // Flushing before the pause sends buffered records now instead of holding them
                    // while the thread sleeps.
                    flowLogExp.flush();

                    // Converts nanoseconds to milliseconds, truncating the remainder.
                    delta /= 1_000_000;
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Rate limit, sleep " + delta);
                        }
                        Thread.sleep(delta);
                    }
                    catch (InterruptedException e) {
                        // Thread.interrupted() clears the interrupt flag, so the task goes on
                        // after an interrupted sleep.
                        Thread.interrupted();
                    }
                }
                start = System.nanoTime();
                requests = 0;
            }
        }
    }
}
