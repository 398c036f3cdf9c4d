/*
 * Drains raw messages from a shared queue, decodes each one as UTF-8 text and hands it to a VCN
 * flow log exporter that turns it into IPFIX records. Each call to exportIpfix sends the template
 * first. It then polls until the queue is empty or close has been called, adds the exporter's
 * counts to the shared statistics and flushes. Several consumers can share one queue and one
 * statistics object. close only stops the loop between messages.
 */
package com.lanvovel.updater.agent.oci.stream;

import com.lanvovel.flowlog.Statistics;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.service.util.QueueWithSizeStat;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.oci.ExporterIpProvider;
import com.lanvovel.updater.agent.oci.VcnFlowLogExporter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagesConsumer implements AutoCloseable {

    private static final Log log = LogFactory.getLog(MessagesConsumer.class);

    private final IpfixExporterWrapper exporter;
    private final ExporterIpProvider expIpProvider;
    private final Statistics stat;
    private final QueueWithSizeStat<byte[]> receivedMessages;
    /**
     * Starts true so that runs proceed. Once close clears it, later runs skip the loop but still
     * send the template, update the statistics and flush.
     */
    private final AtomicBoolean started = new AtomicBoolean(true);

    public MessagesConsumer(IpfixExporterWrapper exporter,
                            ExporterIpProvider expIpProvider,
                            Statistics stat,
                            QueueWithSizeStat<byte[]> receivedMessages) {
        this.exporter = exporter;
        this.expIpProvider = expIpProvider;
        this.stat = stat;
        this.receivedMessages = receivedMessages;
    }

    public void exportIpfix() {
        exporter.sendTemplate();
        // A fresh per-run exporter that shadows the field and wraps the shared IPFIX exporter, so
        // its counts cover only this run's messages when added to the statistics.
        final VcnFlowLogExporter exporter = new VcnFlowLogExporter(this.exporter, expIpProvider);
        byte[] data;
        // The loop ends at the first null poll, so a run stops as soon as the queue is momentarily
        // empty, and the method must be called again to pick up later messages.
        while (started.get() && (data = receivedMessages.poll()) != null) {
            try {
                String msg = new String(data, StandardCharsets.UTF_8);
                try {
                    exporter.export(msg);
                } catch (FlowLogFormatException e) {
                    if (log.isTraceEnabled()) {
                        log.warn("VCN flow log parse failed: " + e.getMessage() + '\n' + msg);
                    } else if (log.isDebugEnabled()) {
                        log.warn("VCN flow log parse failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                log.warn("IPFIX message send failed: " + e);
            }
        }
        stat.update(exporter);
        exporter.flush();
    }

    @Override
    public void close() {
        started.set(false);
    }
}
