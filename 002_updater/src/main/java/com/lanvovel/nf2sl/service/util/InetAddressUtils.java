package com.lanvovel.nf2sl.service.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * IPv4 and IPv6 address arithmetic. Text is parsed here, never resolved by DNS.
 */
public final class InetAddressUtils {

    private static final int MAX_PORT = 65535;

    /**
     * Four dot-separated groups of 1 to 3 digits; a group above 255 matches too and is refused by
     * ip4StringToInt.
     */
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}");
    /**
     * Three to eight colon-separated groups of up to 4 hex digits ("::1", "2001:db8::1").
     */
    private static final Pattern IPV6_ADDRESS_PATTERN =
            Pattern.compile("[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}");

    private InetAddressUtils() {
    }

    /**
     * A TCP or UDP port a client can connect to: 1 to 65535.
     */
    public static boolean isValidPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }

    public static Pattern getIpAddressPattern() {
        return IP_ADDRESS_PATTERN;
    }

    public static Pattern getIPv6AddressPattern() {
        return IPV6_ADDRESS_PATTERN;
    }

    /**
     * Dotted IPv4 text to its address as int; IllegalArgumentException for anything else.
     */
    public static int ip4StringToInt(String ip) {
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
        }
        int value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            }
            int b = Integer.parseInt(part);
            if (b > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }

    public static String ip4ToString(int ip) {
        return (ip >>> 24) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * IPv6 text (with "::" and an optional dotted IPv4 tail) to its value; IllegalArgumentException
     * for anything else.
     */
    public static Int128 ip6StringToInt128(String ip) {
        String s = ip.trim();
        int[] groups = new int[8];
        int dbl = s.indexOf("::");
        if (dbl != s.lastIndexOf("::")) {
            throw new IllegalArgumentException("Invalid IPv6 address: " + ip);
        }
        String[] head = dbl < 0 ? s.split(":", -1) : split6(s.substring(0, dbl));
        String[] tail = dbl < 0 ? new String[0] : split6(s.substring(dbl + 2));
        int n = parseGroups(head, groups, 0, ip);
        int m = parseGroups(tail, new int[8], 0, ip);
        if ((dbl < 0 && n != 8) || (dbl >= 0 && n + m > 7)) {
            throw new IllegalArgumentException("Invalid IPv6 address: " + ip);
        }
        parseGroups(tail, groups, 8 - m, ip);
        long hi = 0;
        long lo = 0;
        for (int i = 0; i < 4; i++) {
            hi = (hi << 16) | groups[i];
            lo = (lo << 16) | groups[i + 4];
        }
        return new Int128(hi, lo);
    }

    private static String[] split6(String s) {
        return s.isEmpty() ? new String[0] : s.split(":", -1);
    }

    /**
     * Parses hex groups (the last may be dotted IPv4, two groups) into groups from index from;
     * returns the number of groups.
     */
    private static int parseGroups(String[] parts, int[] groups, int from, String ip) {
        int n = 0;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (i == parts.length - 1 && p.indexOf('.') >= 0) {
                int v4 = ip4StringToInt(p);
                checkGroup(from + n + 1, ip);
                groups[from + n++] = v4 >>> 16;
                groups[from + n++] = v4 & 0xFFFF;
            } else {
                if (p.isEmpty() || p.length() > 4) {
                    throw new IllegalArgumentException("Invalid IPv6 address: " + ip);
                }
                checkGroup(from + n, ip);
                try {
                    groups[from + n++] = Integer.parseInt(p, 16);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid IPv6 address: " + ip);
                }
            }
        }
        return n;
    }

    private static void checkGroup(int index, String ip) {
        if (index >= 8) {
            throw new IllegalArgumentException("Invalid IPv6 address: " + ip);
        }
    }

    /**
     * "a.b.c.d/n" to the range of its network, with the prefix length as index; null when it does
     * not parse.
     */
    public static IP4Range cidrToRange(String cidr) {
        int slash = cidr != null ? cidr.indexOf('/') : -1;
        if (slash < 0) {
            return null;
        }
        try {
            int prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
            return subnetToRange(prefix, cidr.substring(0, slash), prefix);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * "x:y::z/n" to the range of its network, with the prefix length as index; null when it does
     * not parse.
     */
    public static IP6Range cidr6ToRange(String cidr) {
        int slash = cidr != null ? cidr.indexOf('/') : -1;
        if (slash < 0) {
            return null;
        }
        try {
            int prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
            return subnetToIpv6Range(prefix, cidr.substring(0, slash), prefix);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The address written in an IPv4 CIDR ("10.1.0.0/16" gives 10.1.0.0); null when it does not
     * parse.
     */
    public static Integer cidrGetIP(String cidr) {
        if (cidr == null) {
            return null;
        }
        int slash = cidr.indexOf('/');
        try {
            return ip4StringToInt(slash < 0 ? cidr : cidr.substring(0, slash));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The IPv4 network of prefixLength bits holding ip; IllegalArgumentException for a bad address
     * or length.
     */
    public static IP4Range subnetToRange(int index, String ip, int prefixLength) {
        int addr = ip4StringToInt(ip);
        if (prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Invalid IPv4 prefix length: " + prefixLength);
        }
        return new IP4Range(index, getLowAddress4(addr, prefixLength), getHighAddress4(addr, prefixLength));
    }

    /**
     * The IPv6 network of prefixLength bits holding ip; IllegalArgumentException for a bad address
     * or length.
     */
    public static IP6Range subnetToIpv6Range(int index, String ip, int prefixLength) {
        Int128 addr = ip6StringToInt128(ip);
        if (prefixLength < 0 || prefixLength > 128) {
            throw new IllegalArgumentException("Invalid IPv6 prefix length: " + prefixLength);
        }
        Int128 mask = Int128.MAX_INT128.leftShift(128 - prefixLength);
        Int128 low = addr.and(mask);
        return new IP6Range(index, low, low.orNot(mask));
    }

    public static int getLowAddress4(int ip, int prefixLength) {
        return ip & mask4(prefixLength);
    }

    public static int getHighAddress4(int ip, int prefixLength) {
        return ip | ~mask4(prefixLength);
    }

    private static int mask4(int prefixLength) {
        return prefixLength <= 0 ? 0 : -1 << (32 - Math.min(prefixLength, 32));
    }

    public static int compareIps(int ip1, int ip2) {
        return Integer.compareUnsigned(ip1, ip2);
    }

    /**
     * Shorter addresses (IPv4) first, then byte by byte unsigned.
     */
    public static int compareAddresses(byte[] a1, byte[] a2) {
        int cmp = Integer.compare(a1.length, a2.length);
        return cmp != 0 ? cmp : Arrays.compareUnsigned(a1, a2);
    }

    public static InetAddress fromInteger(int ip) {
        try {
            return InetAddress.getByAddress(ByteUtils.intToByteArray(ip));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A 4-byte address as its 16-byte IPv4-mapped IPv6 form (::ffff:a.b.c.d); other arrays as
     * given.
     */
    public static byte[] toIPv4Mapped(byte[] addr) {
        if (addr == null || addr.length != 4) {
            return addr;
        }
        byte[] mapped = new byte[16];
        mapped[10] = (byte) 0xFF;
        mapped[11] = (byte) 0xFF;
        System.arraycopy(addr, 0, mapped, 12, 4);
        return mapped;
    }

    /**
     * An IPv6 address as its value; an IPv4 address as its IPv4-mapped IPv6 value.
     */
    public static Int128 inetAddressToInt128(InetAddress addr) {
        return new Int128(toIPv4Mapped(addr.getAddress()));
    }

    /**
     * The address with every bit past prefixLength cleared.
     */
    public static byte[] applyPrefix(byte[] addr, int prefixLength) {
        byte[] network = new byte[addr.length];
        for (int i = 0; i < addr.length; i++) {
            int bits = prefixLength - 8 * i;
            network[i] = bits >= 8 ? addr[i] : bits <= 0 ? 0 : (byte) (addr[i] & (0xFF << (8 - bits)));
        }
        return network;
    }

    /**
     * Whether both addresses, of the same family, agree in their first prefixLength bits.
     */
    public static boolean sameSubnet(byte[] a1, byte[] a2, int prefixLength) {
        return a1.length == a2.length && Arrays.equals(applyPrefix(a1, prefixLength), applyPrefix(a2, prefixLength));
    }

    /**
     * The prefix length of a contiguous netmask (255.255.255.0 gives 24); IllegalArgumentException
     * for a mask with a gap.
     */
    public static int maskToPrefixLength(byte[] mask) {
        int length = 0;
        boolean ended = false;
        for (byte b : mask) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean set = (b & (1 << bit)) != 0;
                if (set && ended) {
                    throw new IllegalArgumentException("Not a contiguous netmask: " + ByteUtils.toHexString(mask));
                }
                if (set) {
                    length++;
                } else {
                    ended = true;
                }
            }
        }
        return length;
    }

    /**
     * A MAC address (6 bytes, most significant first) as a number.
     */
    public static long macToLong(byte[] mac) {
        long value = 0;
        for (byte b : mac) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
