/*
 * Writes each device found by SNMP discovery as CSV rows. readWatchList takes the device list from
 * the shared SnmpContext singleton and throws WatchListException when it is null or empty.
 * Otherwise it gives every device and one compiled pattern to the subclass's write, then flushes.
 * escape is the helper subclasses can use to limit and clean field values.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Object to generate snmp related watch lists for reporting purposes from discovered devices
 */
public abstract class AbstractReporterAgent extends ParentAwareAgent {

    protected static final int MAX_STR_SIZE = 255;
    // control characters and quotes are removed explicitly before writing
    static final String ESCAPE_PATTERN = "\\p{C}|\"";

    @Override
    public Integer getParentId() {
        return 100;
    }

    @Override
    public int getModuleId() {
        return 10701;
    }

    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
    }

    protected abstract void write(CSVWriter writer, SnmpDevice dev, Pattern escapePattern);

    static String escape(String str, int maxLength, Pattern escapePattern) {
        // Shortening happens before removal, so the result can end up shorter than maxLength. A
        // null value stays null and skips the matcher.
        str = StringUtils.abbreviate(str, maxLength);
        return str != null ? escapePattern.matcher(str).replaceAll("") : null;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);
        final Collection<SnmpDevice> devices = SnmpContext.getInstance().getDiscoveredDevices();
        if (CollectionUtils.isEmpty(devices)) {
            throw new WatchListException("Discovery failed, no devices");
        }
        // Compiled once per call and reused for every device. It matches the same text as
        // ESCAPE_PATTERN.
        final Pattern escapeCtrlPattern = Pattern.compile("\\p{C}|\"");
        final CSVWriter writer = new CSVWriter(out);
        for (SnmpDevice dev: devices) {
            write(writer, dev, escapeCtrlPattern);
        }
        // Flushes without closing, so the caller keeps ownership of out.
        writer.flush();
    }
}
