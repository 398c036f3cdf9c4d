/*
 * Keeps SNMP credentials keyed by name, ordered by descending SNMP version, then descending
 * security level id, then name, and splits the discovery ranges into IPv4 and IPv6 lists.
 * getRanges returns each range whose inclusive bounds contain an address, searching only the list
 * for that address family.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

public class SnmpCredentialsProvider {

    /**
     * Iteration follows the sorted order. A duplicate name keeps its first position but takes the
     * last value sorted, so a name shared by versions 3 and 2 leaves one entry holding the version
     * 2 credentials.
     */
    private final Map<String, SnmpCredentials> credentialsMap = new LinkedHashMap<>();
    private final List<DiscoveryRange> ranges;
    private final List<DiscoveryRange> ranges4;
    private final List<DiscoveryRange> ranges6;

    public SnmpCredentialsProvider(List<SnmpCredentials> credentials, List<DiscoveryRange> ranges) {
        credentials.stream().sorted((c1, c2) -> {
            int cmp;
            cmp = Integer.compare(c2.getVersion(), c1.getVersion());
            if (cmp != 0) {
                return cmp;
            }
            // Null security levels sort after any non-null level. Levels that differ but share an
            // id fall through to the case-sensitive name comparison.
            if (c2.getSecurityLevel() != c1.getSecurityLevel()) {
                if (c2.getSecurityLevel() == null) {
                    return -1;
                } else if (c1.getSecurityLevel() == null) {
                    return 1;
                }

                cmp = Integer.compare(c2.getSecurityLevel().getId(), c1.getSecurityLevel().getId());
                if (cmp != 0) {
                    return cmp;
                }
            }
            return Strings.CS.compare(c1.getName(), c2.getName());
        }).forEach(c -> credentialsMap.put(c.getName(), c));
        this.ranges = ranges;
        // The full list is kept as passed, and a range with both bounds set appears in both
        // filtered lists.
        this.ranges4 = ranges.stream().filter(r -> r.getRange4() != null).collect(Collectors.toList());
        this.ranges6 = ranges.stream().filter(r -> r.getRange6() != null).collect(Collectors.toList());
    }

    public List<DiscoveryRange> getAllRanges() {
        return ranges;
    }

    public SnmpCredentials getCredentials(String name) {
        return credentialsMap.get(name);
    }

    public Collection<SnmpCredentials> getAllCredentials() {
        return credentialsMap.values();
    }

    public int getCredentialsSize() {
        return credentialsMap.size();
    }

    public List<DiscoveryRange> getRanges(InetAddress address) {
        List<DiscoveryRange> res = new ArrayList<>(4);
        // Any non-IPv4 address is checked as an Int128 against the IPv6 ranges, and no match
        // yields an empty list.
        if (address instanceof Inet4Address) {
            int ip = ByteUtils.byteArrayToInt(address.getAddress());
            for (DiscoveryRange r : ranges4) {
                if (InetAddressUtils.compareIps(r.getRange4().getLow(), ip) <= 0
                        && InetAddressUtils.compareIps(ip, r.getRange4().getHigh()) <= 0) {
                    res.add(r);
                }
            }
        } else {
            Int128 ip = InetAddressUtils.inetAddressToInt128(address);
            for (DiscoveryRange r : ranges6) {
                if (r.getRange6().getLow().compareTo(ip) <= 0
                        && ip.compareTo(r.getRange6().getHigh()) <= 0) {
                    res.add(r);
                }
            }
        }
        return res;
    }


}
