/*
 * Writes one CSV row per neighbor connection of a discovered device, ordered by
 * SnmpHelper.compareConnections. Each row pairs the device's management address, type, tier, name
 * and source interface with the destination's management address, type, tier, name, address and
 * interface index, plus the connection type. Missing destination details fall back to data
 * reported on the connection.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.opencsv.CSVWriter;

import java.net.InetAddress;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Watchlist #2
 */
public class SnmpDeviceConnectionsReporterAgent extends AbstractReporterAgent {

    /**
     * abbreviate counts its trailing ellipsis in this width, so a 70-character interface name is
     * written as 60 characters plus three dots.
     */
    private static final int MAX_IF_NAME_LENGTH = 63;

    @Override
    public int getId() {
        return 1070102;
    }

    @Override
    public String getName() {
        return "Auto-discovery device connections";
    }

    @Override
    public int getWatchListId() {
        return 2;
    }

    @Override
    protected void write(CSVWriter writer, SnmpDevice dev, Pattern escapePattern) {
        // Read once per device so every row of that device uses the same setting. A device with
        // null neighbors writes no rows.
        boolean tiersEnabled = SnmpContext.getInstance().isDeviceTiersEnabled();
        if (dev.getNeighbors() != null) {
            dev.getNeighbors().stream()
                    .sorted(SnmpHelper::compareConnections)
                    .forEach(con -> {
                        String mgmtIp = InetAddresses.toAddrString(dev.getAddress());
                        IfEntry srcIf = dev.getIfEntries() != null ? dev.getIfEntries().get(con.getSrcIfIndex()) : null;
                        String srcIp;
                        if (con.getSrcAddress() != null) {
                            //TODO needs IPs to be grouped and sorted
                            srcIp = InetAddresses.toAddrString(con.getSrcAddress());
                        } else {
                            // With no reported source address, the source interface's address of
                            // the destination address's class is used, and otherwise the
                            // management IP.
                            InetAddress srcAddr = srcIf != null ? srcIf.getIpAddress(con.getDestAddress().getClass()) : null;
                            srcIp = srcAddr != null ? InetAddresses.toAddrString(srcAddr) : mgmtIp;
                        }
                        String destIp = InetAddresses.toAddrString(con.getDestAddress());
                        // A discovered destination device's address is preferred over the
                        // management address the connection reports, and the destination address
                        // itself is the last fallback.
                        InetAddress destMgmt = con.getDestDevice() != null ? con.getDestDevice().getAddress() : con.getDestMgmtAddress();
                        String destMgmtIp = destMgmt != null ? InetAddresses.toAddrString(destMgmt) : destIp;
                        int destIfIdx = con.getDestIfEntry() != null ? con.getDestIfEntry().getIndex() : con.getDestIfId();
                        SnmpDevice dest = con.getDestDevice();
                        // Interface indexes are printed unsigned, so an index of -1 appears as
                        // 4294967295.
                        writer.writeNext(new String[]{
                            mgmtIp,
                            dev.getType(),
                            dev.getTierValue(),
                            StringUtils.abbreviate(dev.getSysName(), MAX_STR_SIZE),
                            srcIp,
                            Integer.toUnsignedString(con.getSrcIfIndex()),
                            srcIf != null ? StringUtils.abbreviate(srcIf.getName(), MAX_IF_NAME_LENGTH) : null,
                            destMgmtIp,
                            dest != null ? dest.getType() : null,
                            getDestTier(con, tiersEnabled),
                            dest != null ? StringUtils.abbreviate(dest.getSysName(), MAX_STR_SIZE) : null,
                            destIp,
                            Integer.toUnsignedString(destIfIdx),
                            con.getType() != null ? con.getType().toString() : "UNKNOWN"
                        });
                    });
        }
    }

    /**
     * Returns an empty string when tiers are disabled. Otherwise it returns the destination
     * device's own tier, or, when there is no device or it has no tier, the connection's tier or
     * UNDISCOVERED.
     */
    private static String getDestTier(Connection con, boolean tiersEnabled) {
        if (!tiersEnabled) {
            return "";
        }
        SnmpDevice dest = con.getDestDevice();
        if (dest == null || dest.getTier() == null) {
            DeviceTier farEnd = con.getDestTier() != null
                    ? con.getDestTier()
                    : DeviceTier.UNDISCOVERED;
            return DeviceTier.toValue(farEnd);
        } else {
            return dest.getTierValue();
        }
    }

}
