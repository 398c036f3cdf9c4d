/*
 * Static helpers that turn OpenDaylight BGP message values (prefixes, AS paths, communities, next
 * hops) into this agent's compact entities, capping how many AS numbers and communities are kept.
 * IPv4 values are carried as plain ints and IPv6 values as Int128, and IPv4 fits into the 128-bit
 * form as an IPv4-mapped address (::ffff:a.b.c.d) in the low 48 bits. getRouteValues flattens a
 * route into a fixed row of strings, and the last two helpers consume raw NLRI bytes from a Netty
 * buffer. No state is shared besides constants.
 */
package com.lanvovel.updater.agent.bgp;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.bgp.entity.AsSequence;
import com.lanvovel.updater.agent.bgp.entity.BgpExtCommunity;
import com.lanvovel.updater.agent.bgp.entity.BgpRoute;
import com.lanvovel.updater.agent.bgp.entity.ExtCommunity;
import com.lanvovel.updater.agent.bgp.entity.Ip4Prefix;
import com.lanvovel.updater.agent.bgp.entity.Ip6Prefix;
import com.lanvovel.updater.agent.bgp.entity.PeerId;
import com.lanvovel.updater.agent.bgp.entity.RegularCommunity;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.AsNumber;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.IetfInetUtil;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Address;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Address;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv6Prefix;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.AsPath;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.Communities;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.ExtendedCommunities;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.as.path.Segments;

public class BgpUtils {

    /**
     * Caps both the AS numbers kept by asPathToSequence and the AS columns in getRouteValues;
     * MAX_COMMUNITIES does the same for community pairs, so the row size 21 there equals 4 +
     * MAX_PATH + 1 + 2 * MAX_COMMUNITIES + 4 and must change with them.
     */
    public static final int MAX_PATH = 4;
    public static final int MAX_COMMUNITIES = 4;

    public static final int MASK_SEP = '/';

    /**
     * Placeholders for empty row slots; NO_EXT_COMMUNITY fills the type and subtype columns when
     * no extended community is present.
     */
    public static final String NO_AS = "0";
    public static final String NO_VALUE = "0";
    public static final String NO_EXT_COMMUNITY = "255";

    public static Ip4Prefix parsePrefix(Ipv4Prefix ipv4prefix) {
        String prefix = ipv4prefix.getValue();
        int maskIdx = getMaskIndex(prefix);

        int ip = InetAddressUtils.ip4StringToInt(prefix.substring(0, maskIdx));
        // A non-numeric length throws NumberFormatException before the range check.
        int mask = Integer.parseInt(prefix.substring(maskIdx + 1));

        if (mask < 0 || mask > 32) {
            throw new IllegalArgumentException("Wrong IPv4 mask: " + mask);
        }

        // applying network mask; a zero-length mask yields the zero address
        ip = mask != 0 ? ip & (0xFFFFFFFF << (32 - mask)) : 0;

        return new Ip4Prefix(ip, mask);
    }

    /**
     * Guava may return a 4-byte address for dotted IPv4 text; it is then stored as ::ffff:a.b.c.d.
     * The mask keeps the top bits, e.g. length 64 clears the low 64 bits.
     */
    public static Ip6Prefix parsePrefix(Ipv6Prefix ipv6prefix) {
        String prefix = ipv6prefix.getValue();
        int maskIdx = getMaskIndex(prefix);

        byte[] addr = InetAddresses.forString(prefix.substring(0, maskIdx)).getAddress();
        Int128 ip = addr.length == 16 ? new Int128(addr) : ipv4to6Mapped(ByteUtils.byteArrayToInt(addr));
        int mask = Integer.parseInt(prefix.substring(maskIdx + 1));

        if (mask < 0 || mask > 128) {
            throw new IllegalArgumentException("Wrong IPv6 mask: " + ipv6prefix.getValue());
        }

        // applying network mask; a zero-length mask yields the zero address
        ip = mask != 0 ? ip.and(Int128.MAX_INT128.leftShift(128 - mask)) : Int128.ZERO;

        return new Ip6Prefix(ip, mask);
    }

    private static int getMaskIndex(String prefix) {
        int maskIdx = prefix.indexOf(MASK_SEP);
        if (maskIdx <= 0 || maskIdx + 1 >= prefix.length()) {
            throw new IllegalArgumentException("Unexpected prefix format: " + prefix);
        }
        return maskIdx;
    }

    /**
     * Walks segments in order, taking AS numbers from AS_SEQUENCE lists and skipping null entries,
     * until MAX_PATH numbers are held or a segment carrying an AS set is reached, which ends the
     * walk and marks the result truncated.
     */
    public static AsSequence asPathToSequence(AsPath path) {
        if (path.getSegments() == null) {
            return AsSequence.EMPTY;
        }

        long[] numbers = new long[MAX_PATH];
        boolean truncated = false;

        int i = 0;
        for (Segments s : path.getSegments()) {
            if (s == null)
                continue;

            if (CollectionUtils.isNotEmpty(s.getAsSequence())) {
                for (AsNumber n : s.getAsSequence()) {
                    if (i >= MAX_PATH || n == null || n.getValue() == null) {
                        continue;
                    }

                    numbers[i] = n.getValue().longValue();

                    i++;

                    if (i >= MAX_PATH) {
                        // Reaching the cap returns at once with truncated false, even if later
                        // segments hold AS sets.
                        return new AsSequence(numbers, false);
                    }
                }
            }

            // Checked after this segment's sequence, so its sequence numbers are still kept before
            // the walk stops.
            if (CollectionUtils.isNotEmpty(s.getAsSet())) {
                truncated = true;
                break;
            }
        }

        // Trims the array to the count, e.g. two numbers give a length-2 array; with no numbers
        // EMPTY is returned even if an AS set was seen.
        if (i > 0) {
            numbers = i >= MAX_PATH ? numbers : Arrays.copyOf(numbers, i);
            return new AsSequence(numbers, truncated);
        }

        return AsSequence.EMPTY;
    }

    /**
     * Returns null rather than an empty array when the list is empty or every entry lacks an AS
     * number or semantics; otherwise keeps the first MAX_COMMUNITIES usable entries in list order.
     */
    public static RegularCommunity[] getRegularCommunities(List<Communities> communities) {
        if (CollectionUtils.isEmpty(communities)) {
            return null;
        }

        List<RegularCommunity> rgList = new ArrayList<>(MAX_COMMUNITIES);

        for (Communities c : communities) {
            if (c == null || c.getAsNumber() == null || c.getSemantics() == null) {
                continue;
            }

            // The 32-bit AS number is kept as int bits, so values above Integer.MAX_VALUE turn
            // negative; getRouteValues prints it unsigned again.
            rgList.add(new RegularCommunity(c.getAsNumber().getValue().intValue(), c.getSemantics().intValue()));

            if (rgList.size() >= MAX_COMMUNITIES) {
                break;
            }
        }

        return !rgList.isEmpty() ? rgList.toArray(new RegularCommunity[0]) : null;
    }

    /**
     * Returns the first non-null ExtCommunity among entries whose community reports
     * BgpExtCommunity as its interface; other kinds are skipped, and null means none was found.
     */
    public static ExtCommunity getExtendedCommunity(List<ExtendedCommunities> extCommunities) {
        if (CollectionUtils.isEmpty(extCommunities)) {
            return null;
        }

        for (ExtendedCommunities ecs : extCommunities) {
            if (ecs == null || ecs.getExtendedCommunity() == null) {
                continue;
            }

            // Identity comparison, so only that exact interface passes the cast below.
            if (ecs.getExtendedCommunity().implementedInterface() != BgpExtCommunity.class) {
                continue;
            }

            ExtCommunity ec = ((BgpExtCommunity) ecs.getExtendedCommunity()).getExtCommunity();
            if (ec != null) {
                return ec;
            }
        }

        return null;
    }

    public static int ipv4AddressToInt(Ipv4Address addr) {
        // Drops a zone suffix such as "%eth0" before parsing.
        int suffixIdx = addr.getValue().indexOf('%');
        return InetAddressUtils.ip4StringToInt(suffixIdx < 0 ? addr.getValue() : addr.getValue().substring(0, suffixIdx));
    }

    public static String toIPv4MappedIPv6String(int ipv4) {
        // 12 hexadecimal digits
        return String.format("ffff%08x", ipv4);
    }

    public static Int128 ipv4NextHopAddressToInt128(Ipv4Address addr) {
        return ipv4to6Mapped(ipv4AddressToInt(addr));
    }

    /**
     * Strips the zone like ipv4AddressToInt; dotted IPv4 text yields 4 bytes and is mapped.
     */
    public static Int128 ipv6NextHopAddressToInt128(Ipv6Address addr) {
        int suffixIdx = addr.getValue().indexOf('%');
        byte[] ip = InetAddresses.forString(suffixIdx < 0 ?
                                            addr.getValue() : addr.getValue().substring(0, suffixIdx)).getAddress();
        return ip.length == 16 ? new Int128(ip) : ipv4to6Mapped(ByteUtils.byteArrayToInt(ip));
    }

    /**
     * Places 0xFFFF in bits 32 to 47 of the low word.
     */
    private static final long IPv4_TO_IPv6_MASK = 0xFFFFL << 32;

    private static Int128 ipv4to6Mapped(int ipv4) {
        return new Int128(0L, IPv4_TO_IPv6_MASK | Integer.toUnsignedLong(ipv4));
    }

    private static final Int128 IPv4_MASK = new Int128(0L, 0xFFFF_FFFFL);
    private static final Int128 IPv4_MAPPED_IPv6_MASK = new Int128(0L, 0xFFFF_FFFF_FFFFL);

    public static boolean isIPv4MappedIPv6(Int128 a) {
        // Setting the low 32 bits to ones and comparing with ::ffff:ffff:ffff is true only when
        // the high 64 bits are zero and bits 32 to 47 are all ones, whatever the IPv4 part.
        return a.or(IPv4_MASK).equals(IPv4_MAPPED_IPv6_MASK);
    }

    public static final int IP4_MAPPED_MIN_MASK = 96;

    /**
     * Returns true if provided prefix is an IPv4 mapped into IPv6 address.
     */
    public static boolean isIpv4MappedIpv6Prefix(Ip6Prefix p) {
        // A length of at least 96 keeps the whole ::ffff: marker inside the prefix.
        return isIPv4MappedIPv6(p.getAddress()) && p.getLength() >= IP4_MAPPED_MIN_MASK;
    }

    public static Ip4Prefix ipv6PrefixToIp4Prefix(Ip6Prefix prefix) {
        int address = BgpUtils.ipv6ToIpv4(prefix.getAddress());
        int mask = prefix.getLength() - IP4_MAPPED_MIN_MASK;
        return new Ip4Prefix(address, mask);
    }

    public static int ipv6ToIpv4(Int128 a) {
        // Reads four bytes from offset 12, the embedded IPv4 part of the 16-byte form.
        return ByteUtils.byteArrayToInt(a.toByteArray(), 12);
    }

    public static long ipv4ToLong(Inet4Address addr) {
        return Integer.toUnsignedLong(ByteUtils.byteArrayToInt(addr.getAddress()));
    }

    /**
     * Row layout: device IP, next hop, prefix address, prefix length, MAX_PATH AS numbers, peer
     * distinguisher, MAX_COMMUNITIES ASN/value pairs, then extended community type, subtype,
     * administrator and assigned number.
     */
    public static String[] getRouteValues(BgpRoute<?> route) {
        int i = 0;
        String[] values = new String[21];

        // The device IP is held as a long; the cast keeps its low 32 bits.
        values[i++] = InetAddressUtils.ip4ToString((int) route.getDeviceIp());

        values[i++] = route.getNextHop().toString();

        values[i++] = route.getPrefix().getAddressString();
        values[i++] = String.valueOf(route.getPrefix().getAddressLength());

        long[] asSeq = route.getData().getSequence().getNumbers();

        int j = 0;
        int length = Math.min(asSeq.length, MAX_PATH);
        for (; j < length; j++) {
            values[i++] = Long.toString(asSeq[j]);
        }

        // Pads short paths, e.g. a two-AS path gets two NO_AS slots, keeping later columns in
        // place.
        for (; j < MAX_PATH; j++) {
            values[i++] = NO_AS;
        }

        values[i++] = Long.toUnsignedString(route.getData().getPeerDistinguisher());

        j = 0;
        // j is reset first, so with no regular communities all four pairs are filled with NO_VALUE
        // below.
        if (route.getData().getCommunities() != null && route.getData().getCommunities().getRegularCommunities() != null) {
            RegularCommunity[] rcs = route.getData().getCommunities().getRegularCommunities();

            length = Math.min(rcs.length, MAX_COMMUNITIES);
            for (; j < length; j++) {
                RegularCommunity rc = rcs[j];
                values[i++] = Integer.toUnsignedString(rc.getAsn());
                values[i++] = Integer.toString(rc.getValue());
            }
        }

        for (; j < MAX_COMMUNITIES; j++) {
            values[i++] = NO_VALUE;
            values[i++] = NO_VALUE;
        }

        if (route.getData().getCommunities() != null && route.getData().getCommunities().getExtCommunity() != null) {
            ExtCommunity ec = route.getData().getCommunities().getExtCommunity();
            // Type and subtype are printed unsigned as 0 to 255.
            values[i++] = Integer.toString(Byte.toUnsignedInt(ec.getType()));
            values[i++] = Integer.toString(Byte.toUnsignedInt(ec.getSubtype()));
            values[i++] = Integer.toUnsignedString(ec.getAdministrator());
            values[i++] = Integer.toUnsignedString(ec.getAssignedNumber());
        } else {
            values[i++] = NO_EXT_COMMUNITY;
            values[i++] = NO_EXT_COMMUNITY;
            values[i++] = NO_VALUE;
            values[i++] = NO_VALUE;
        }

        return values;
    }

    /**
     * Equal types return p1; otherwise p1 wins only when its type is non-zero and p2's is not 1,
     * e.g. types (1, 0) give p1 while (0, 1) and (2, 1) give p2.
     */
    public static PeerId getMostSignificantPeerId(PeerId p1, PeerId p2) {
        if (p1.getPeerType() == p2.getPeerType()) {
            return p1;
        }

        return p1.getPeerType() != 0 && p2.getPeerType() != 1 ?
               p1 : p2;
    }

    /**
     * Returns number of bits taken by inspected labels.
     */
    public static int skipMplsLabels(ByteBuf nlri, boolean isReachNlri) {
        // Each label entry is 3 bytes, and its lowest bit marks the bottom of the stack.
        int length = 24;
        if (isReachNlri) {
            // Reads entries until one has that bit set; e.g. 0x000010 then 0x000021 consumes 6
            // bytes and returns 48.
            while ((nlri.readUnsignedMedium() & 1) == 0) {
                length += 24;
            }
        } else {
            // For withdrawn routes exactly one 3-byte label field is skipped, whatever its
            // contents.
            nlri.skipBytes(3);
        }

        return length;
    }

    /**
     * Parses IPv6 prefix from ByteBuf, consuming the prefix bytes from it.
     * @return IPv6 prefix having netmask values applied according to prefixLength parameter.
     */
    public static Ipv6Prefix prefix6ForByteBuf(ByteBuf buf, int prefixLength) {
        // Whole bytes needed for the length, rounding up, e.g. 65 bits need 9 bytes.
        int size = prefixLength / Byte.SIZE + (prefixLength % Byte.SIZE == 0 ? 0 : 1);
        int readable = buf.readableBytes();
        // Fails with IllegalArgumentException before any byte is read if the buffer is too short.
        Preconditions.checkArgument(size <= readable, "Illegal length of IPv6 prefix: %s/%s", size, readable);
        byte[] bytes = new byte[16];
        // Consumes only the prefix bytes; the rest of the 16-byte array stays zero.
        buf.readBytes(bytes, 0, size);

        // IPv6 prefix will have netmask applied
        return IetfInetUtil.INSTANCE.ipv6PrefixFor(bytes, prefixLength);
    }
}
