/*
 * Writes one twelve-column CSV row per discovered device: addresses, group, type, tier, the SNMP
 * system fields, capabilities, status, error, id and expected IP.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.opencsv.CSVWriter;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Watchlist #1
 */
public class SnmpDevicesReporterAgent extends AbstractReporterAgent {

    private static final int MAX_CAPABILITIES_SIZE = 127;

    @Override
    public int getId() {
        return 1070101;
    }

    @Override
    public String getName() {
        return "Auto-discovery devices";
    }

    @Override
    public int getWatchListId() {
        return 1;
    }

    @Override
    protected void write(CSVWriter writer, SnmpDevice dev, Pattern escapePattern){
        // Free-text fields go through escape with the supplied pattern, while the capabilities
        // string is only cut to 127 characters including its ellipsis. The id is printed unsigned,
        // so -1 appears as 18446744073709551615.
        writer.writeNext(new String[] {
            InetAddresses.toAddrString(dev.getAddress()),
            dev.getGroup(),
            dev.getType(),
            dev.getTierValue(),
            escape(dev.getSysObjectId(), MAX_STR_SIZE, escapePattern),
            escape(dev.getSysName(), MAX_STR_SIZE, escapePattern),
            escape(dev.getSysLocation(), MAX_STR_SIZE, escapePattern),
            StringUtils.abbreviate(dev.buildCapabilitiesString(), MAX_CAPABILITIES_SIZE),
            dev.getStatus(),
            escape(dev.getErrorMessage(), MAX_STR_SIZE, escapePattern),
            Long.toUnsignedString(dev.getId()),
            InetAddresses.toAddrString(dev.getExpIp())
        });
    }

}
