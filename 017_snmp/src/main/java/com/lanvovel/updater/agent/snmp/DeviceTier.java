/*
 * Names the positions a device can take in the discovered topology, each with a string value and a
 * depth. Depth -1 marks EXTERNAL and UNDISCOVERED, which are not device tiers. Lookups by string
 * ignore case.
 */
package com.lanvovel.updater.agent.snmp;

public enum DeviceTier {
    // do not change the order of values or depth
    EDGE("edge", 0),
    CORE("core", 1),
    SPINE("spine", 2),
    ACCESS("access", 3),
    ENDPOINT("endpoint", 4),
    EXTERNAL("external", -1),
    UNDISCOVERED("undiscovered", -1);

    static final int NOT_A_DEVICE_TIER_DEPTH = -1;
    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final DeviceTier[] VALUES = values();
    private final String value;
    private final int depth;

    DeviceTier(String value, int depth) {
        this.value = value;
        this.depth = depth;
    }

    public String getValue() {
        return value;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Tier expected one level down: EDGE to CORE to SPINE to ACCESS, and ACCESS stays ACCESS;
     * ENDPOINT and the non-device tiers give null.
     */
    public DeviceTier below() {
        DeviceTier tier;
        switch (this) {
            case EDGE:
                tier = CORE;
                break;
            case CORE:
                tier = SPINE;
                break;
            case SPINE:
            case ACCESS:
                tier = ACCESS;
                break;
            default:
                tier = null;
        }
        return tier;
    }

    public boolean isDeviceTier() {
        return depth != NOT_A_DEVICE_TIER_DEPTH;
    }

    public static DeviceTier fromValue(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is ignored, so " Core " matches CORE; unknown text gives null.
        String trimmed = value.trim();
        for (DeviceTier tier : VALUES) {
            if (tier.value.equalsIgnoreCase(trimmed)) {
                return tier;
            }
        }
        return null;
    }

    public static DeviceTier deviceTierFromValue(String value) {
        DeviceTier tier = fromValue(value);
        return tier != null && tier.isDeviceTier() ? tier : null;
    }

    /**
     * Lists only device tiers in declaration order, giving "edge, core, spine, access, endpoint".
     */
    public static String deviceTierNames() {
        StringBuilder bld = new StringBuilder();
        for (DeviceTier tier : VALUES) {
            if (tier.isDeviceTier()) {
                if (bld.length() > 0) {
                    bld.append(", ");
                }
                bld.append(tier.value);
            }
        }
        return bld.toString();
    }

    public static String toValue(DeviceTier tier) {
        return tier != null ? tier.value : "";
    }

}
