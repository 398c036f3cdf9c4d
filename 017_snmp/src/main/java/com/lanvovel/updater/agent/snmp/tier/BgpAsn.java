package com.lanvovel.updater.agent.snmp.tier;

/**
 * Classifies BGP autonomous system numbers.
 */
public final class BgpAsn {

    /**
     * Value meaning "no AS": a device that ran no BGP or reported no AS.
     *
     * Safe to use as a sentinel because isPublic(0) is false.
     */
    public static final long UNKNOWN = 0;

    /** The largest 32-bit AS number. */
    private static final long MAX = 4294967295L;

    /** The 16-bit documentation block, 64496-64511. */
    private static final long DOC_16_LOW = 64496, DOC_16_HIGH = 64511;
    /** The 32-bit documentation block, 65536-65551. */
    private static final long DOC_32_LOW = 65536, DOC_32_HIGH = 65551;

    /** The 16-bit private block, 64512-65534. */
    private static final long PRIVATE_16_LOW = 64512, PRIVATE_16_HIGH = 65534;
    /** The 32-bit private block, 4200000000-4294967294. */
    private static final long PRIVATE_32_LOW = 4200000000L, PRIVATE_32_HIGH = 4294967294L;

    /** Reserved last ASN of the 16-bit range. */
    private static final long LAST_16 = 65535;

    /** Reserved last ASN of the 32-bit range. */
    private static final long LAST_32 = 4294967295L;

    /** AS_TRANS, the stand-in a 16-bit-only peer uses for a 32-bit AS. */
    private static final long AS_TRANS = 23456;

    private BgpAsn() {
    }

    /**
     * Reports whether the ASN is AS_TRANS (23456), the placeholder used where
     * the real AS does not fit in 16 bits.
     *
     * @param as the ASN an SNMP source reported
     * @return true if it is the placeholder AS_TRANS, not a real identity
     */
    public static boolean isPlaceholder(long as)
    {
        // isPublic also rejects this value. This check lets a caller tell the placeholder apart
        // from other non-public values.
        return as == AS_TRANS;
    }

    /**
     * Reports whether the ASN lies in the public allocatable space.
     *
     * Rejects
     * - 0, 65535 and 4294967295, the reserved values
     * - 23456, the AS_TRANS placeholder
     * - both documentation blocks, 64496-64511 and 65536-65551
     * - both private blocks, 64512-65534 and 4200000000-4294967294
     * - anything above the 32-bit range
     *
     * @param as the reported AS
     * @return false for any ASN outside the public allocatable space
     */
    public static boolean isPublic(long as)
    {
        // Covers UNKNOWN (0), negative values and anything past the 32-bit range. MAX equals
        // LAST_32, so 4294967295 passes here and is rejected by the final check.
        if(as <= 0 || as > MAX)
        {
            return false;
        }
        if((as >= DOC_16_LOW && as <= DOC_16_HIGH) || (as >= DOC_32_LOW && as <= DOC_32_HIGH))
        {
            return false;
        }
        // The 16-bit private block stops at 65534, so 65535 is caught by the final check. 65536
        // already fell into the 32-bit documentation block above.
        if((as >= PRIVATE_16_LOW && as <= PRIVATE_16_HIGH)
           || (as >= PRIVATE_32_LOW && as <= PRIVATE_32_HIGH))
        {
            return false;
        }
        // The last values of the 16-bit and 32-bit ranges are reserved, AS_TRANS is a placeholder
        return as != LAST_16 && as != LAST_32 && as != AS_TRANS;
    }
}
