/*
 * Builds the IPv6 city list from a MaxMind database. Each walked network becomes an IP6Range in a
 * map sorted by start address, and mergeBlocks combines and writes the ranges through the hooks
 * below. The agent id is 10070 * 10 + 2 = 100702.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.updater.agent.geoip.maxmind.MmdbTreeWalker;

import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

public class GeoCityIPv6Agent10070 extends AbstractMaxMindGeoCityAgent<IP6Range> {

    private static final int MODULE_ID = 10070;
    private static final int WL_ID = 2;

    public GeoCityIPv6Agent10070() {
        super(MODULE_ID * 10 + 2, MODULE_ID, WL_ID);
    }

    public String getName() {
        return "MaxMind GeoIPv6 for GAPR";
    }

    public String getDefaultCronExpr() {
        return "0 50 23 1-10 * TUE,FRI";
    }

    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        assertNotNull(out);
        // Keys are ordered by the start address's own compareTo, so equal starts collapse into one
        // entry.
        Map<IP6Range, Integer> nodes = new TreeMap<>((r1, r2) -> (r1.getLow().compareTo(r2.getLow())));
        try (MmdbTreeWalker walker = initTreeWalker(connection, (bits, mask, geoId) -> {
                nodes.put(GeoIpUtils.bitsToIPv6Range(bits, mask), geoId);
                })) {
            walker.walkIpv6();
            mergeBlocks(walker, nodes, out);
        }
    }

    @Override
    protected boolean isNext(IP6Range left, IP6Range right) {
        return left.getHigh().isNextEquals(right.getLow());
    }

    @Override
    protected IP6Range unionRanges(IP6Range left, IP6Range right) {
        return new IP6Range(0, left.getLow(), right.getHigh());
    }

    /**
     * Writes both bounds as their toString text, each followed by a comma, leaving the row open
     * for the fields that follow the range.
     */
    @Override
    protected void writeRange(IP6Range range, Writer out) throws IOException {
        out.write(range.getLow().toString());
        out.write(',');
        out.write(range.getHigh().toString());
        out.write(',');
    }
}
