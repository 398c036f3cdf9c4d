package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The outcome of one walk over one component: the depth of each reached device and the leaves, from
 * which a device's tier is resolved on request.
 */
final class WalkResult {

    /**
     * Reaches nothing, so tierOf always returns null for it.
     */
    static final WalkResult EMPTY = new WalkResult(Map.of(), Set.of(), Set.of(), 0);

    private final Map<Long, Integer> depth;

    private final Set<Long> seeds;

    private final Set<Long> leaves;

    private final int coreDepth;

    private Set<Long> flatScope;

    private boolean flatAnswer;

    WalkResult(Map<Long, Integer> depth, Set<Long> seeds, Set<Long> leaves, int coreDepth) {
        this.depth = depth;
        this.seeds = seeds;
        this.leaves = leaves;
        this.coreDepth = coreDepth;
    }

    boolean reached(long deviceId) {
        return depth.containsKey(deviceId);
    }

    /**
     * The tier a device takes under this walk, or {@code null} for one it did not reach or that lies
     * above the core depth.
     */
    DeviceTier tierOf(long deviceId, Set<Long> scope) {
        if (!reached(deviceId)) {
            return null;
        }
        int own = depth.get(deviceId);
        // Shallower than the core depth, the device gets no tier from this walk.
        if (own < coreDepth) {
            return null;
        }
        // With core depth 1, depth 0 gives null. A depth 1 leaf is ACCESS only when nothing in
        // scope lies at depth 2 or more, otherwise CORE. Deeper leaves are ACCESS and other deeper
        // devices SPINE.
        if (own == coreDepth) {
            // At core depth a leaf is access only when nothing in the scope lies deeper.
            return leaves.contains(deviceId) && isFlat(scope) ? DeviceTier.ACCESS : DeviceTier.CORE;
        }
        return leaves.contains(deviceId) ? DeviceTier.ACCESS : DeviceTier.SPINE;
    }

    /** Whether no device in the scope lies deeper than the core; the answer for the last scope is kept. */
    private boolean isFlat(Set<Long> scope) {
        // The cache is by identity. An equal but separate scope is recomputed, and a scope changed
        // between calls gets the earlier answer.
        if (scope == flatScope) {
            return flatAnswer;
        }
        boolean flat = true;
        for (Long id : scope) {
            // Scope members the walk did not reach do not count.
            Integer d = depth.get(id);
            if (d != null && d > coreDepth) {
                flat = false;
                break;
            }
        }
        flatScope = scope;
        flatAnswer = flat;
        return flat;
    }

    public Map<Long, Integer> depth() {
        return depth;
    }

    public Set<Long> leaves() {
        return leaves;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        var that = (WalkResult) obj;
        // The cached flat answer is left out of equality.
        return Objects.equals(this.depth, that.depth) &&
                Objects.equals(this.seeds, that.seeds) &&
                Objects.equals(this.leaves, that.leaves) &&
                this.coreDepth == that.coreDepth;
    }

    @Override
    public int hashCode() {
        return Objects.hash(depth, seeds, leaves, coreDepth);
    }

    @Override
    public String toString() {
        return "WalkResult[" +
                "depth=" + depth + ", " +
                "seeds=" + seeds + ", " +
                "leaves=" + leaves + ", " +
                "coreDepth=" + coreDepth + ']';
    }

}
