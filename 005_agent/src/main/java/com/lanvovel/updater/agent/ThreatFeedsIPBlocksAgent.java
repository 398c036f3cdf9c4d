/*
 * Downloads a plain-text list of IPv4 blocks, keeps each line that holds a start and an end
 * address, merges overlapping blocks and writes each result as "start,end" on its own line.
 * readWatchList runs the steps in a fixed order. readRanges parses the whole stream and closes it,
 * and an empty result aborts with WatchListException. mergeRanges then sorts and folds the list in
 * place, and sendRanges writes what is left. RangeEntry wraps an IP4Range so that a merge can swap
 * in a wider range without replacing the list element.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The Agent that uses dshield IP Blocks file as a source.
 * It parses it and builds list of IP Ranges: "start IP, end IP".
 *
 */
public class ThreatFeedsIPBlocksAgent extends UrlAgent {

    private static final int MODULE_ID = 10053;
    private static final int WL_ID = 2;

    private static final String DEFAULT_HREF = "https://feeds.dshield.org/block.txt";
    /**
     * Accepts two dotted quads, with each octet limited to 0-255, separated by spaces, tabs or
     * commas; anything after a further separator, such as extra columns, is ignored, and header or
     * comment lines do not match.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(
            "^(?<start>([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.(25[0-5]|2[0-4]\\d|[01]?\\d\\d?))[ \\t,]+(?<end>([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.(25[0-5]|2[0-4]\\d|[01]?\\d\\d?))([ \\t,].*)?");

    public ThreatFeedsIPBlocksAgent() {
        super(100532, MODULE_ID, WL_ID, DEFAULT_HREF);
    }

    @Override
    public String getName() {
        return "Dshield Threat Feed IP blocks";
    }

    public String getDefaultCronExpr() {
        return "0 0 22 * * *";
    }

    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        assertNotNull(out);

        List<RangeEntry> ranges;
        try (BufferedReader reader = getBufferedReader(connection)) {
            ranges = readRanges(reader);
        }

        // An empty feed and a feed in which no line matched both end here, before anything is
        // written to out.
        if(CollectionUtils.isEmpty(ranges)) {
            throw new WatchListException("IP Blocks list is empty!");
        }

        mergeRanges(ranges);
        sendRanges(out, ranges);
    }

    private List<RangeEntry> readRanges(BufferedReader reader) throws IOException {
        List<RangeEntry> ranges = new LinkedList<>();
        String line;
        // idx counts only accepted blocks, so rejected lines leave no gaps in the indexes.
        int idx = 0;
        while ((line=reader.readLine())!=null) {
            // Trimming lets lines with surrounding whitespace still match the anchored pattern.
            line = line.trim();

            Matcher m = LINE_PATTERN.matcher(line);
            if(m.matches()) {
                try {
                    String start = m.group("start");
                    String end = m.group("end");
                    int low = InetAddressUtils.ip4StringToInt(start);
                    int high = InetAddressUtils.ip4StringToInt(end);

                    // A block whose start sorts after its end is logged and dropped, not reversed.
                    if(InetAddressUtils.compareIps(low, high) > 0) {
                        log.warn("Unexpected IP block: " + line);
                        continue;
                    }

                    ranges.add(new RangeEntry(new IP4Range(idx++, low, high)));
                } catch (Exception e) {
                    log.warn("Unexpected IP bock: " + e.getMessage() + ". Line:\n" + line);
                    continue;
                }
            } else if (log.isTraceEnabled()) {
                log.trace("Skip line: " + line);
            }
        }
        return ranges;
    }

    private void mergeRanges(List<RangeEntry> ranges) {

        Collections.sort(ranges, (r1, r2) -> InetAddressUtils.compareIps(r1.getLow(), r2.getLow()));

        RangeEntry prev = null;
        for(Iterator<RangeEntry> iter = ranges.iterator(); iter.hasNext();) {
            RangeEntry cur = iter.next();

            if(prev != null) {
                if(InetAddressUtils.compareIps(prev.getHigh(), cur.getLow()) >= 0) {
                    // A block lying wholly inside prev is simply removed; a block reaching further
                    // widens prev, which keeps its own index.
                    if(InetAddressUtils.compareIps(prev.getHigh(), cur.getHigh()) < 0) {
                        prev.setRange(new IP4Range(prev.getRange().getIndex(),
                                prev.getLow(), cur.getHigh()));
                    }
                    iter.remove();
                    continue;
                }
            }
            prev = cur;
        }
    }

    private void sendRanges(Writer out, List<RangeEntry> ranges) throws IOException {

        // Output follows the sorted, merged order, one "low,high" pair per line.
        for(RangeEntry re : ranges) {
            out.write(InetAddressUtils.ip4ToString(re.getLow()));
            out.write(',');
            out.write(InetAddressUtils.ip4ToString(re.getHigh()));
            out.write('\n');
        }
    }

    private static class RangeEntry {
        private IP4Range range;

        private RangeEntry(IP4Range range) {
            this.range = range;
        }

        public int getHigh() {
            return range.getHigh();
        }

        public int getLow() {
            return range.getLow();
        }

        private IP4Range getRange() {
            return range;
        }

        private void setRange(IP4Range range) {
            this.range = range;
        }
    }
}
