package com.lanvovel.updater.agent.snmp.tier;

import java.util.Set;

/** MAC OUI knowledge used as a tier hint. */
final class MacOui {

    /** OUIs that indicate a virtualised interface. */
    private static final Set<Integer> HYPERVISOR_OUIS = Set.of(
            0x005056,
            0x000C29,
            0x000569,
            0x001C14,
            0x00155D,
            0x00163E,
            0x506B8D);

    /**
     * The IEEE group bit, the lowest bit of the first octet.
     */
    private static final long MULTICAST_BIT = 0x01L;

    /** The IEEE locally administered bit. */
    private static final long LOCALLY_ADMINISTERED_BIT = 0x02L;

    private MacOui() {}

    /**
     * The MAC sits in the low 48 bits, and the OUI is its top three octets. For example,
     * 0x0A1B2C334455 gives 0x0A1B2C.
     */
    static int oui(final long mac) {
        return (int) ((mac >>> 24) & 0xFFFFFFL);
    }

    /** A MAC is usable only when present and unicast. */
    static boolean isUsable(final long mac) {
        // Zero is treated as no MAC at all.
        return mac != 0 && (firstOctet(mac) & MULTICAST_BIT) == 0;
    }

    static boolean isHypervisor(final long mac) {
        return isUsable(mac) && HYPERVISOR_OUIS.contains(oui(mac));
    }

    /** True when the address is administered locally rather than by an IEEE-assigned OUI. */
    static boolean isLocallyAdministered(final long mac) {
        return isUsable(mac) && (firstOctet(mac) & LOCALLY_ADMINISTERED_BIT) != 0;
    }

    /**
     * The first octet is bits 40 to 47, because the MAC occupies the low 48 bits.
     */
    private static long firstOctet(final long mac) {
        return (mac >>> 40) & 0xFFL;
    }
}
