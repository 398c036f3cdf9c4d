/*
 * Parses one positional discovery entry into an IPv4 or IPv6 address range plus port, credentials
 * and a seed flag. Malformed ranges or ports throw IllegalArgumentException. The address text may
 * be a CIDR subnet, a "first - last" range or a single address, and a ':' anywhere selects IPv6.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public final class DiscoveryRange {

    private static final int ADDRESS_IDX = 0;
    private static final int PORT_IDX = 1;
    private static final int CRED_IDX = 2;
    private static final int TRAVERSAL_SEED_IDX = 4;

    private final String addresses;
    private final IP4Range range4;
    private final IP6Range range6;
    private final int port;
    private final String credentials;
    private final boolean traversalSeed;

    /**
     * Reads indexes 0, 1, 2 and 4, so values needs at least five elements.
     */
    public DiscoveryRange(String... values) {
        addresses = values[ADDRESS_IDX].trim();
        boolean ipv4 = addresses.indexOf(':') < 0;
        IP4Range range4 = null;
        IP6Range range6 = null;
        // Checking > 0 means a slash or dash at position 0 is not treated as a separator.
        if (addresses.indexOf('/') > 0) {
            if (ipv4) {
                range4 = InetAddressUtils.cidrToRange(addresses);
                if (range4 != null && range4.getIndex() <= 30) {
                    // exclude network and broadcast addresses for masks other than 31, 32
                    range4 = new IP4Range(range4.getIndex(), range4.getLow() + 1, range4.getHigh() - 1);
                }
            } else { // ipv6
                range6 = InetAddressUtils.cidr6ToRange(addresses);
            }
        } else if (addresses.indexOf('-') > 0) {
            // allowed IP ranges:
            // first-last
            String[] parts = StringUtils.split(addresses, '-');
            if (parts.length != 2) {
                throw new IllegalArgumentException(
                        "Invalid subnet/range, expect IP/mask or IP - IP, actual " + addresses);
            }
            if (ipv4) {
                // Ranges given as first-last carry index 0, unlike CIDR and single addresses,
                // which carry the prefix length.
                range4 = new IP4Range(0,
                        InetAddressUtils.ip4StringToInt(parts[0].trim()),
                        InetAddressUtils.ip4StringToInt(parts[1].trim()));
            } else { //ip6
                range6 = new IP6Range(0,
                        InetAddressUtils.ip6StringToInt128(parts[0].trim()),
                        InetAddressUtils.ip6StringToInt128(parts[1].trim()));
            }
        } else {
            // single IP address with /32 or /128 mask
            if (ipv4) {
                int ip = InetAddressUtils.ip4StringToInt(addresses);
                range4 = new IP4Range(32, ip, ip);
            } else { //ip6
                Int128 ip = InetAddressUtils.ip6StringToInt128(addresses);
                range6 = new IP6Range(128, ip, ip);
            }
        }
        // Reached when CIDR parsing returns null.
        if (range4 == null && range6 == null) {
            throw new IllegalArgumentException("Subnet or IP range is not provided: " + Arrays.toString(values));
        }
        this.range4 = range4;
        this.range6 = range6;
        // A non-numeric port throws NumberFormatException before the range check.
        this.port = Integer.parseInt(values[PORT_IDX]);
        if (!InetAddressUtils.isValidPort(port)) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        this.credentials = values[CRED_IDX];
        // Only the exact string "1" marks a traversal seed; anything else, including "true", means
        // false.
        this.traversalSeed = "1".equals(values[TRAVERSAL_SEED_IDX]);
    }

    public String getAddresses() {
        return addresses;
    }

    public IP4Range getRange4() {
        return range4;
    }

    public IP6Range getRange6() {
        return range6;
    }

    public int getPort() {
        return port;
    }

    public String getCredentials() {
        return credentials;
    }

    public boolean isTraversalSeed() {
        return traversalSeed;
    }

    @Override
    public String toString() {
        return "DiscoveryRange{" + "addresses='" + addresses + '\'' +
                ", range4=" + range4 +
                ", range6=" + range6 +
                ", port=" + port +
                ", credentials='" + credentials + '\'' +
                ", seed=" + traversalSeed + '}';
    }
}
