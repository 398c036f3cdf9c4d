package com.lanvovel.updater.agent.snmp;

/**
 * Where a device's network tier came from, from the strongest source to the weakest.
 */
public enum TierSource {
    /**
     * A lower rank is stronger. weakerThan compares this field, not the declaration order.
     */
    OVERRIDE("override", 0),
    TYPE("type", 1),
    PERIMETER("perimeter", 2),
    GATEWAY("gateway", 3),
    BOUNDARY("boundary", 4),
    FORWARDING("forwarding", 5),
    AGGREGATION("aggregation", 6),
    DEPTH("depth", 7),
    ATTACHMENT("attachment", 8),
    PROPAGATION("propagation", 9),
    ANNOUNCED("announced", 10),
    SWEEP("sweep", 11),
    DEFAULTED("defaulted", 12);

    private final String value;
    private final int rank;

    TierSource(String value, int rank) {
        this.value = value;
        this.rank = rank;
    }

    public String getValue() {
        return value;
    }

    /** Whether this source is a fallback one. */
    public boolean isFallback() {
        // Only PROPAGATION, SWEEP and DEFAULTED are fallbacks.
        return this == PROPAGATION || this == SWEEP || this == DEFAULTED;
    }

    /** True when this source is weaker than the other one. */
    public boolean weakerThan(TierSource other) {
        // A null other, or an equal rank, gives false.
        return other != null && rank > other.rank;
    }

    public static String toValue(TierSource source) {
        // Null maps to an empty string.
        return source != null ? source.value : "";
    }
}
