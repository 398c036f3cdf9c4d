package com.lanvovel.updater.agent.snmp.tier;

import static com.lanvovel.updater.agent.snmp.tier.AddressClass.EXCLUDED;
import static com.lanvovel.updater.agent.snmp.tier.AddressClass.INTERNAL;
import static com.lanvovel.updater.agent.snmp.tier.AddressClass.PERIMETER;
import static com.lanvovel.updater.agent.snmp.tier.AddressClass.PERIMETER_IF_CORROBORATED;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.net.InetAddress;

/**
 * Classifies an address into an {@link AddressClass} for perimeter inference
 * by the first matching row of a special-use prefix table for IPv4 or IPv6.
 */
public final class AddressClassifier {

	private AddressClassifier() {
	}

	/** One row of a prefix table: the target CIDR and the class an address in it carries. */
	private record Row(byte[] network, int prefixLength, AddressClass addressClass) {
	}

	/**
	 * IPv4 special-use ranges. The first matching row wins; the last row
	 * matches every remaining address.
	 */
	private static final Row[] IPV4 = {
			row(ipv4(0, 0, 0, 0), 8, EXCLUDED),           // 0.0.0.0/8 "this network" (covers 0.0.0.0/32)
			row(ipv4(127, 0, 0, 0), 8, EXCLUDED),         // loopback
			row(ipv4(224, 0, 0, 0), 3, EXCLUDED),         // multicast 224/4 + reserved 240/4
			row(ipv4(10, 0, 0, 0), 8, INTERNAL),          // RFC 1918
			row(ipv4(172, 16, 0, 0), 12, INTERNAL),       // RFC 1918
			row(ipv4(192, 168, 0, 0), 16, INTERNAL),      // RFC 1918
			row(ipv4(100, 64, 0, 0), 10, PERIMETER),      // RFC 6598 shared CGN
			row(ipv4(169, 254, 0, 0), 16, PERIMETER_IF_CORROBORATED),  // link-local
			row(ipv4(0, 0, 0, 0), 0, PERIMETER)           // everything else
	};

	/**
	 * IPv6 special-use ranges. The first matching row wins; addresses outside
	 * every row are excluded.
	 */
	private static final Row[] IPV6 = {
			row(ipv6(), 128, EXCLUDED),                   // ::/128 unspecified
			row(ipv6Loopback(), 128, EXCLUDED),           // ::1/128 loopback
			row(ipv6(255), 8, EXCLUDED),                  // ff00::/8 multicast
			row(ipv6(1, 0), 64, EXCLUDED),                // 0100::/64 discard-only
			row(ipv6Mapped4(), 96, EXCLUDED),             // ::ffff:0:0/96 IPv4-mapped
			row(ipv6(32, 1, 13, 184), 32, EXCLUDED),      // 2001:db8::/32 documentation
			row(ipv6(63, 255), 20, EXCLUDED),             // 3fff::/20 documentation (RFC 9637)
			row(ipv6(32, 1), 23, EXCLUDED),               // 2001::/23 IETF protocol assignments
			row(ipv6(0, 100, 255, 155), 96, PERIMETER),   // 64:ff9b::/96 well-known NAT64 prefix
			row(ipv6(252), 7, INTERNAL),                  // fc00::/7 unique local
			row(ipv6(254, 128), 10, PERIMETER_IF_CORROBORATED),        // fe80::/10 link-local
			row(ipv6(32), 3, PERIMETER)                   // 2000::/3 global unicast
	};

	/** Classifies an {@link InetAddress}; a null or unrecognized address is {@link AddressClass#EXCLUDED}. */
	public static AddressClass classify(InetAddress addr) {
		// Any address InetAddress returns as 4 bytes is classified by the IPv4 table.
		return addr == null ? AddressClass.EXCLUDED : classify(addr.getAddress());
	}

	/** Classifies a raw address: 4 bytes use the IPv4 table, any other length the IPv6 table; null is excluded. */
	public static AddressClass classify(byte[] addr) {
		if (addr == null) {
			return AddressClass.EXCLUDED;
		}
		// A raw 16-byte IPv4-mapped address hits the ::ffff:0:0/96 row and is excluded, not
		// classified by its IPv4 part.
		Row[] table = addr.length == 4 ? IPV4 : IPV6;
		for (Row r : table) {
			if (InetAddressUtils.sameSubnet(addr, r.network(), r.prefixLength())) {
				return r.addressClass();
			}
		}
		// Reached only for IPv6, since the IPv4 table ends with a /0 row; e.g. 4000:: lies outside
		// 2000::/3 and is excluded.
		return AddressClass.EXCLUDED;
	}

	/** True only when the address is {@link AddressClass#INTERNAL}. */
	public static boolean isInternal(InetAddress addr) {
		// A null address is EXCLUDED, so this returns false.
		return classify(addr) == AddressClass.INTERNAL;
	}

	private static Row row(byte[] network, int prefixLength, AddressClass addressClass) {
		return new Row(network, prefixLength, addressClass);
	}

	/**
	 * Values 128 to 255 wrap to negative bytes; the bit pattern is what the prefix comparison
	 * uses.
	 */
	private static byte[] ipv4(int a, int b, int c, int d) {
		return new byte[]{(byte) a, (byte) b, (byte) c, (byte) d};
	}

	/**
	 * Unlisted octets stay zero, e.g. ipv6(254, 128) is fe80:: and ipv6() is ::.
	 */
	private static byte[] ipv6(int... leadingOctets) {
		var addr = new byte[16];
		for (var i = 0; i < leadingOctets.length; i++) {
			addr[i] = (byte) leadingOctets[i];
		}
		return addr;
	}

	private static byte[] ipv6Loopback() {
		var addr = new byte[16];
		addr[15] = 1;
		return addr;
	}

	/** ::ffff:0:0/96 — bytes 10 and 11 are 0xff. */
	private static byte[] ipv6Mapped4() {
		var addr = new byte[16];
		addr[10] = (byte) 0xff;
		addr[11] = (byte) 0xff;
		return addr;
	}
}
