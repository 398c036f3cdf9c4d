package com.lanvovel.updater.client;

/**
 * Outcome of sending an update to an updater's targets. When the primary controller is among
 * the targets, its result decides task success; otherwise any updated target suffices.
 */
public record TargetUpdateResult(int updated, int failed, boolean primaryTargeted, boolean primaryUpdated) {

    /**
     * Records are immutable, so a single shared instance serves every notSent() call.
     */
    private static final TargetUpdateResult NOT_SENT = new TargetUpdateResult(0, 0, false, false);

    public static TargetUpdateResult notSent() {
        return NOT_SENT;
    }

    public boolean anyUpdated() {
        return updated > 0;
    }

    /**
     * With primaryTargeted true, updated=3 and primaryUpdated false, the task fails. With no
     * primary target, updated=1 and failed=4, it succeeds. notSent() always yields false.
     */
    public boolean taskSuccess() {
        return primaryTargeted ? primaryUpdated : anyUpdated();
    }

    @Override
    public String toString() {
        return "updated=" + updated + " failed=" + failed
                + (primaryTargeted ? " primary=" + (primaryUpdated ? "updated" : "failed") : "");
    }
}
