/*
 * Checks how DiscoveryRange turns address text into IPv4 or IPv6 low and high bounds and rejects
 * malformed rows. It also checks how SnmpScanner.Builder counts addresses per credential against
 * its limit.
 */
package com.lanvovel.updater.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Network rows of agent 100 (list 1) and the limit of addresses a scan takes.
 */
class DiscoveryRangeTest {

    /**
     * Builds a row with port 161 and credential name lab, so only the address text varies between
     * calls.
     */
    private static DiscoveryRange range(String addresses) {
        return new DiscoveryRange(addresses, "161", "lab", "", "0", "0");
    }

    private static String bounds(DiscoveryRange r) {
        return InetAddressUtils.ip4ToString(r.getRange4().getLow()) + "-"
                + InetAddressUtils.ip4ToString(r.getRange4().getHigh());
    }

    @Test
    void rangesSubnetsAndSingleAddressesAreParsed() {
        // a subnet leaves out its network and broadcast addresses, except for /31 and /32
        assertEquals("10.0.0.1-10.0.0.254", bounds(range("10.0.0.0/24")));
        assertEquals("10.0.0.0-10.0.0.1", bounds(range("10.0.0.0/31")));
        // Spaces around the bounds and around the dash are trimmed.
        assertEquals("127.0.0.1-127.0.0.2", bounds(range(" 127.0.0.1 - 127.0.0.2 ")));
        assertEquals("192.0.2.7-192.0.2.7", bounds(range("192.0.2.7")));
        // compareTo must return exactly 1, so the high bound of the /127 lies above the low bound
        // of the single address 2001:db8::.
        assertEquals(1, range("2001:db8::/127").getRange6().getHigh().compareTo(range("2001:db8::").getRange6().getLow()));
        assertTrue(new DiscoveryRange("10.0.0.1", "1161", "", "", "1", "0").isTraversalSeed());

        assertThrows(IllegalArgumentException.class, () -> range("10.0.0.1-10.0.0.5-10.0.0.9"));
        // A port of 70000 is above 65535 and is rejected; port text that is no number fails as a
        // NumberFormatException instead.
        assertThrows(IllegalArgumentException.class, () -> new DiscoveryRange("10.0.0.1", "70000", "", "", "", ""));
        assertThrows(NumberFormatException.class, () -> new DiscoveryRange("10.0.0.1", "snmp", "", "", "", ""));
    }

    @Test
    void aScanOfMoreThan262144AddressesIsRefused() throws Exception {
        SnmpCredentials v2c = new SnmpCredentials();
        v2c.setName("lab");
        v2c.setVersion(1);
        v2c.setCommunity("public");
        SnmpCredentials other = new SnmpCredentials();
        other.setName("other");
        other.setVersion(1);
        other.setCommunity("private");
        // a /14 is 262142 addresses; tried once per credentials (no name in the row) it is twice that
        SnmpScanner.Builder scanner = SnmpScanner.builder()
                .ranges(List.of(new DiscoveryRange("10.0.0.0/14", "161", "", "", "0", "0")))
                .credentials(List.of(v2c, other)).groupMapping(GroupMapping.build(null, null));
        // 2 × 262142 = 524284 tries exceed the limit of 262144, so build throws. With the name lab
        // only one credential applies, and 262142 stays below the limit.
        assertThrows(IPLimitException.class, scanner::build);
        // with named credentials the same range is within the limit
        scanner.ranges(List.of(new DiscoveryRange("10.0.0.0/14", "161", "lab", "", "0", "0"))).build().close();
    }
}
