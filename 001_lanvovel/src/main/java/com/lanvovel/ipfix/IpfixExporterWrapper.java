/*
 * Bundles an exporter reference, a template set and a data buffer size so callers can send
 * fixed-size data records and periodic templates without handling failures. Data buffers come from
 * allocateBuffer, sized from the MTU, and sendDataSet turns a filled buffer into a DataSet, then
 * clears it for reuse. sendTemplate sends the template set at most once per 30-second window.
 * Failures in the send methods are logged rather than thrown.
 */
package com.lanvovel.ipfix;

import com.lanvovel.ipfix.packet.DataSet;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpfixExporterWrapper {

    private static final Log log = LogFactory.getLog(IpfixExporterWrapper.class);

    private static final int MAX_PKT_HEADER_SIZE  = 68;

    /** How often the template must be resend. */
    private static final long TMPL_INT = TimeUnit.SECONDS.toNanos(30);

    public static final int DEFAULT_MTU = 1500;
    public static final int MAX_MTU = 3800;

    private final AtomicReference<INetFlowExporter> exporter;
    private final TemplateSet<TemplateRecord> templateSet;
    /**
     * Starts one interval in the past so the first sendTemplate call sends at once.
     */
    private final AtomicLong lastTemplateTimestamp = new AtomicLong(System.nanoTime() - TMPL_INT);
    private final AtomicInteger bufSize;

    public IpfixExporterWrapper(AtomicReference<INetFlowExporter> exporter, TemplateSet<TemplateRecord> tmplSet) {

        this.exporter = exporter;
        this.templateSet = tmplSet;
        this.bufSize = new AtomicInteger();
        setMtu(DEFAULT_MTU);

        if (log.isDebugEnabled() && (tmplSet != null)) {
            for (TemplateRecord rec : tmplSet.getTmplRecords()) {
                try {
                    byte[] fgp = TemplateUtils.fingerprint(rec);
                    // The signed BigInteger treats the digest as positive, and %032x pads it to 32
                    // hex digits.
                    log.debug(String.format("Init template id=%d fgp=%032x", rec.getTemplateId(), new BigInteger(1, fgp)));

                } catch (Exception e) {
                    log.warn("Template fingerprint calc failed: " + rec.getTemplateId(), e);
                }
            }
        }
    }

    public INetFlowExporter getExporter() {
        return exporter.get();
    }

    public void setMtu(int mtu) {
        // With the default MTU of 1500, the data buffer holds 1500 - 68 = 1432 bytes.
        bufSize.set(mtu - MAX_PKT_HEADER_SIZE);
    }

    public ByteBuffer allocateBuffer() {
        return ByteBuffer.allocate(bufSize.get());
    }

    public void sendDataSet(ByteBuffer buf, ITemplateAware<?> tmplAware) {
        try {
            // The buffer must already be flipped so remaining covers the written records. With
            // 1432 bytes and 40-byte records this gives 35, because integer division rounds down.
            int drCnt = buf.remaining() / tmplAware.getRecordSize();
            exporter.get().sendDataSet(new DataSet(tmplAware.getTemplateId(), drCnt, buf));

        } catch (Exception e) {
            log.warn("FlowLog send failed: " + e);

        } finally {
            // Runs on success and failure alike, so the caller can refill the same buffer.
            buf.clear();
        }
    }

    public boolean sendTemplate() {
        long prev = lastTemplateTimestamp.get();
        long now = System.nanoTime();
        // The compare-and-set lets only one of several concurrent callers claim the window; the
        // others get false and send nothing.
        if (((now - prev) >= TMPL_INT) && lastTemplateTimestamp.compareAndSet(prev, now)) {
            log.trace("Sending IPFIX template");
            try {
                exporter.get().sendTemplateSet(templateSet);
                return true;

            } catch(Exception e) {
                log.warn("IPFIX template send failed", e);
                return false;
            }
        }
        return false;
    }

    public void sendOptionsTemplate(TemplateSet<OptionsTemplateRecord> tmpl) {
        try {
            log.trace("Sending IPFIX options template");
            exporter.get().sendOptionsTemplateSet(tmpl);

        } catch(Exception e) {
            log.warn("IPFIX options template send failed", e);
        }
    }
}
