/*
 * Writes the shared IPv6 list from IpRangesContext as CSV rows: low address, high address,
 * provider, service name truncated to maxServiceNameLength, and region (GLOBAL when empty, as set
 * by getRegion). getParentId names CloudIpRangesAgent as its parent.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.updater.agent.range.Range6;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates collector list of distinct cloud provider IPv6 ranges.

 **/
abstract class IPv6RangesChildAgent extends ParentAwareAgent {

    /**
     * Used as the maxWidth for StringUtils.abbreviate: a 40-character name with limit 32 becomes
     * 29 characters plus "...". Any value below 4 makes abbreviate throw IllegalArgumentException
     * for non-empty names.
     */
    private final int maxServiceNameLength;

    public IPv6RangesChildAgent() {
        this(IpRangesContext.MAX_SERVICE_NAME_LENGTH);
    }

    public IPv6RangesChildAgent(int maxServiceNameLength) {
        this.maxServiceNameLength = maxServiceNameLength;
    }

    @Override
    public Integer getParentId() {
        return CloudIpRangesAgent.AGENT_ID;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        // The list is null before the first addRanges and after clear(), so this must run while
        // ranges are loaded.
        List<Range6> ranges = IpRangesContext.getRangesIPv6();
        CSVWriter writer = new CSVWriter(out);
        for (Range6 r : ranges) {
            // Passing false to writeNext quotes only the fields that need it, not every field.
            writer.writeNext(new String[] {
                    r.getRange().getLow().toString(),
                    r.getRange().getHigh().toString(),
                    r.getProvider(),
                    /* limit the service name length */
                    StringUtils.abbreviate(r.getServiceName(),maxServiceNameLength),
                    IpRangesContext.getRegion(r)

            },false);
        }
        // Flushes without closing, so out stays open for the caller.
        writer.flush();
    }

}
