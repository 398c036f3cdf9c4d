/*
 * Builds the IPv4 city list from a MaxMind database. The tree walker reports each network as bits,
 * mask and geoname id, and the callback turns each into an IP4Range stored in a map sorted by
 * start address. mergeBlocks then combines and writes the ranges through the isNext, unionRanges
 * and writeRange hooks. The agent id is 10070 * 10 + 1 = 100701.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.updater.agent.geoip.maxmind.MmdbTreeWalker;

import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

public class GeoCityIPv4Agent10070 extends AbstractMaxMindGeoCityAgent<IP4Range> {

    private static final int MODULE_ID = 10070;
    private static final int WL_ID = 1;

    public GeoCityIPv4Agent10070() {
        super(MODULE_ID * 10 + 1, MODULE_ID, WL_ID);
    }

    public String getName() {
        return "MaxMind GeoIPv4 for GAPR";
    }

    public String getDefaultCronExpr() {
        return "20 40 23 1-10 * TUE,FRI";
    }

    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        assertNotNull(out);
        Map<IP4Range, Integer> nodes = new TreeMap<>((r1, r2) -> Integer.compareUnsigned(r1.getLow(), r2.getLow()));
        try (MmdbTreeWalker walker = initTreeWalker(connection, (bits, mask, geoId) -> {
                nodes.put(GeoIpUtils.bitsToIPv4Range(bits, mask), geoId);
                })) {
            walker.walkIpv4();
            mergeBlocks(walker, nodes, out);
        }
    }

    @Override
    protected boolean isNext(IP4Range left, IP4Range right) {
        // Int addition wraps, so a range ending at 2147483647 is still joined to the one starting
        // at the next address.
        return (left.getHigh() + 1) == right.getLow();
    }

    @Override
    protected IP4Range unionRanges(IP4Range left, IP4Range right) {
        return new IP4Range(0, left.getLow(), right.getHigh());
    }

    @Override
    protected void writeRange(IP4Range range, Writer out) throws IOException {
        out.write(Integer.toUnsignedString(range.getLow()));
        out.write(',');
        out.write(Integer.toUnsignedString(range.getHigh()));
        out.write(',');
    }
}
