package com.lanvovel.updater.agent.snmp.tier;

/**
 * The tier state the classifier carries between cycles: the remembered tiers and the override
 * history.
 */
public final class TierState {

    private final TierMemory tiers;

    private final OverrideHistory overrides;

    /** A state with a fresh tier memory and a fresh override history. */
    public TierState() {
        this(new OverrideHistory());
    }

    /**
     * Keeps the given override history as it is, while the tier memory always starts fresh.
     */
    TierState(OverrideHistory overrides) {
        this.tiers = new TierMemory();
        this.overrides = overrides;
    }

    public TierMemory tiers() {
        return tiers;
    }

    public OverrideHistory overrides() {
        return overrides;
    }

}
