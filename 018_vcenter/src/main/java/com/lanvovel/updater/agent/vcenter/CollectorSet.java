/*
 * Builds one IPFIX sampling exporter for each distinct collector socket address named in the VDS
 * IPFIX configs of the given vCenters. It then sends options templates and per-VDS sampling
 * records through those exporters. The exporters map is filled only by the constructor.
 * sendOptionsTemplate, sendOptionsData, flush and close only read that map, so a VDS whose
 * collector was not present at construction gets no data. flush does not close anything, and close
 * shuts the underlying exporters without flushing them first.
 */
package com.lanvovel.updater.agent.vcenter;

import com.google.common.net.InetAddresses;
import com.lanvovel.ipfix.IpfixExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.ipfix.sampling.SamplingExporter;
import com.lanvovel.ipfix.sampling.SamplingRecord;
import com.lanvovel.ipfix.sampling.SamplingTemplateContext;
import com.lanvovel.ipfix.sampling.SamplingWriter;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.vmware.vim25.VMwareIpfixConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to maintain set of collector instances
 * associated with vCenter VDS.
 */
public class CollectorSet implements AutoCloseable {

    private static final Log log = LogFactory.getLog(CollectorSet.class);

    /**
     * Sampler id written into every SamplingRecord this class exports.
     */
    private static final byte SAMPLER_ID = 1;
    /**
     * MTU set on each exporter wrapper when it is created.
     */
    private static final int DEFAULT_PMTU = 512;

    /**
     * Keyed by the resolved collector address, so several VDS that point at the same collector
     * share one exporter. This is a plain HashMap with no locking.
     */
    private final Map<InetSocketAddress, SamplingExporter<SamplingRecord>> exporters = new HashMap<>();

    public CollectorSet(Collection<VCenter> vCenters) {
        for (final VCenter vc : vCenters) {
            // A vCenter without a VDS map contributes no exporters.
            if (vc.getVdsMap() == null) {
                continue;
            }
            for (VdsInfo vds : vc.getVdsMap().values()) {
                VMwareIpfixConfig conf = vds.getIpfixConfig();
                // A VDS with no IPFIX config is skipped.
                if (conf != null) {
                    addExporter(conf.getCollectorIpAddress(), conf.getCollectorPort());
                }
            }
        }
        log.debug("Build " + exporters.size() + " ipfix exporters");
    }

    /**
     * Add exporter object if not exists
     */
    private void addExporter(String collectorAddress, Integer port) {
        // A null result means the address or port was empty or invalid, and that collector is
        // skipped.
        InetSocketAddress socketAddress = getSocketAddress(collectorAddress, port);
        if (socketAddress != null) {
            // computeIfAbsent builds the exporter only for the first VDS with this address; later
            // duplicates reuse it.
            exporters.computeIfAbsent(socketAddress, k -> {
                IpfixExporter exp = new IpfixExporter(0, k.getAddress(), k.getPort());
                IpfixExporterWrapper expWrap = new IpfixExporterWrapper(new AtomicReference<>(exp), null);
                expWrap.setMtu(DEFAULT_PMTU);
                return new SamplingExporter<>(expWrap, SamplingTemplateContext.getInstance(), SamplingWriter::new);
            });
        }
    }

    /**
     * Send templates for all exporters
     */
    public void sendOptionsTemplate() {
        // One template set is built and the same instance is sent to every exporter.
        final TemplateSet<OptionsTemplateRecord> tmplSet = new TemplateSet<>(
            new OptionsTemplateRecord[] {SamplingTemplateContext.getInstance().getTemplateRecord()});
        exporters.forEach((k, exp) -> exp.getExporter().sendOptionsTemplate(tmplSet));
    }

    /**
     * Send sampling message
     */
    public void sendOptionsData(VdsInfo vds) {
        // A VDS with an empty id is ignored.
        if (StringUtils.isEmpty(vds.getId())) {
            return;
        }
        VMwareIpfixConfig conf = vds.getIpfixConfig();
        if (conf == null) {
            return;
        }
        // Uses the same conversion as the constructor, so the lookup key matches the key the
        // exporter was stored under.
        InetSocketAddress socketAddress = getSocketAddress(conf.getCollectorIpAddress(), conf.getCollectorPort());
        if (socketAddress == null) {
            return;
        }
        SamplingExporter<SamplingRecord> smplExp = exporters.get(socketAddress);
        // The collector was not registered at construction, so the record is dropped without a log
        // entry.
        if (smplExp == null) {
            return;
        }
        try {
            // Guava forString accepts only IP literals and throws IllegalArgumentException
            // otherwise; the catch below logs that case.
            InetAddress expAddr = InetAddresses.forString(vds.getIp());
            byte[] addr = expAddr.getAddress();
            // A 16-byte IPv6 address is skipped without an error.
            if (addr.length != 4) { // only IPv4 is supported
                return;
            }
            // ByteUtils turns the four IPv4 bytes into the int exporter address carried by the
            // record.
            int expIp = ByteUtils.byteArrayToInt(addr);
            // A rate of zero or below is sent as 1; for example, 0 becomes 1 and 100 stays 100.
            int smplInt = conf.getSamplingRate();
            smplExp.export(
                new SamplingRecord(expIp, SAMPLER_ID, smplInt > 0 ? smplInt : 1));
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller can go on with other VDS.
            log.warn("Sampling send failed: vdsIp=" + vds.getId() + " collector=" + socketAddress, e);
        }
    }

    /**
     * Get socket address from collector address and port, null if invalid
     */
    private static InetSocketAddress getSocketAddress(String collectorAddress, Integer port) {
        try {
            // Returns null when the address is empty, the port is null, or the port fails the
            // validity check. Any exception from building the socket address is also turned into
            // null with a warning.
            return StringUtils.isNotEmpty(collectorAddress) &&
                port != null && InetAddressUtils.isValidPort(port) ? new InetSocketAddress(collectorAddress, port) : null;
        } catch (Exception e) {
            log.warn("Invalid collector " + collectorAddress + ":" + port + ": " + e);
            return null;
        }
    }

    /**
     * Flush all exporters, report stat
     */
    public void flush() {
        // Totals are summed over all exporters after each one flushes.
        int dataSetCount = 0;
        int recordsCount = 0;
        for (Map.Entry<InetSocketAddress, SamplingExporter<SamplingRecord>> entry : exporters.entrySet()) {
            // Each exporter has its own try, so one failure does not skip the rest. An exporter
            // whose flush throws adds nothing to the totals.
            try {
                SamplingExporter<SamplingRecord> exp = entry.getValue();
                exp.flush();
                dataSetCount += exp.getDataSetCount();
                recordsCount += exp.getRecordsCount();
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Sampling %s: ipfix_msgs=%d records=%d",
                        entry.getKey(), exp.getDataSetCount(), exp.getRecordsCount()));
                }
            } catch (Exception e) {
                log.warn("Flush failed: " + entry.getKey(), e);
            }
        }
        if (log.isInfoEnabled()) {
            log.info(String.format("Sampling: ipfix_msgs=%d records=%d", dataSetCount, recordsCount));
        }
    }

    @Override
    public void close() {
        // Each exporter is closed in its own try, so all of them are attempted even if one fails.
        exporters.forEach((k, exp) -> close(exp));
    }

    private void close(SamplingExporter<SamplingRecord> exp) {
        try {
            // Reaches through the sampling exporter and its wrapper to close the innermost
            // IpfixExporter.
            exp.getExporter().getExporter().close();
        } catch (Exception e) {
            log.warn("Close failed", e);
        }
    }
}
