package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.range.Range4;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates collector list of distinct cloud provider IPv4 ranges.
 * The agent writes the ranges collected by the other agents as CSV rows:
 * low IP, high IP, provider, service name and region.
 *
 **/
abstract class IPv4RangesChildAgent extends ParentAwareAgent {

    private final int maxServiceNameLength;

    public IPv4RangesChildAgent() {
        this(IpRangesContext.MAX_SERVICE_NAME_LENGTH);
    }

    /**
     * Must be at least 4: StringUtils.abbreviate throws IllegalArgumentException for smaller
     * widths whenever the name is non-empty.
     */
    public IPv4RangesChildAgent(int maxServiceNameLength) {
        this.maxServiceNameLength = maxServiceNameLength;
    }

    @Override
    public Integer getParentId() {
        // The IPv4 and IPv6 child agents report the same parent id.
        return CloudIpRangesAgent.AGENT_ID;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        List<Range4> ranges = IpRangesContext.getRangesIPv4();
        CSVWriter writer = new CSVWriter(out);
        for (Range4 r : ranges) {
            // abbreviate keeps at most maxServiceNameLength characters including the "..." marker.
            // With 32, a 40-character name becomes its first 29 characters plus "...".
            writer.writeNext(new String[] {
                    InetAddressUtils.ip4ToString(r.getRange().getLow()),
                    InetAddressUtils.ip4ToString(r.getRange().getHigh()),
                    r.getProvider(),
                    /* limit the service name length */
                    StringUtils.abbreviate(r.getServiceName(),maxServiceNameLength),
                    IpRangesContext.getRegion(r)
            },false);
        }
        // Only flushes; out belongs to the caller and stays open.
        writer.flush();
    }

}
