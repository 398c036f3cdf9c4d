package com.lanvovel.updater.agent.snmp.tier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Multi-seed BFS over the topology graph.
 *
 * Seeds join in waves of equal depth, shallowest first; each wave is drained
 * round-robin over the edge kinds, starting at L3.  A depth, once written, is
 * never changed.  Leaves are devices whose neighbours all have a depth and
 * none of them is deeper.
 */
final class HierarchyWalk {

    private HierarchyWalk() {
    }

    /**
     * Walks across every edge kind, transit links included.
     */
    static WalkResult walk(TopologyGraph graph, Map<Long, Integer> seedDepths, int coreDepth) {
        return walk(graph, seedDepths, coreDepth, false);
    }

    /**
     * Walks from the seeds at their given depths; with classicalOnly, transit
     * links are not followed.
     */
    static WalkResult walk(TopologyGraph graph, Map<Long, Integer> seedDepths,
                           int coreDepth, boolean classicalOnly) {
        Map<Long, Integer> depth = new HashMap<>();
        Set<Long> present = new TreeSet<>();
        // The TreeMap copy queues seeds in id order, so tie-breaks repeat from run to run. Seeds
        // missing from the graph are dropped.
        for (Map.Entry<Long, Integer> seed : new TreeMap<>(seedDepths).entrySet()) {
            if (graph.contains(seed.getKey())) {
                present.add(seed.getKey());
                // Every seed gets its depth before any wave drains, so an earlier wave stops at a
                // later seed instead of walking through it.
                depth.put(seed.getKey(), seed.getValue());
            }
        }
        if (present.isEmpty()) {
            return WalkResult.EMPTY;
        }

        Map<EdgeKind, Deque<Long>> pending = new EnumMap<>(EdgeKind.class);
        for (EdgeKind kind : EdgeKind.values()) {
            pending.put(kind, new ArrayDeque<>());
        }
        // Every seed expands on every kind.  Seeds join in blocks of equal
        // depth, shallowest first, each block drained before the next.
        NavigableMap<Integer, List<Long>> waves = new TreeMap<>();
        for (Long seed : present) {
            waves.computeIfAbsent(depth.get(seed), d -> new ArrayList<>()).add(seed);
        }
        // Example: with A at 0 and B at 1, A's wave drains fully first. Devices it reaches keep
        // A's depth even where B is nearer.
        for (List<Long> wave : waves.values()) {
            for (Long seed : wave) {
                for (Deque<Long> queue : pending.values()) {
                    queue.addLast(seed);
                }
            }
            drain(graph, depth, pending, classicalOnly);
        }
        return new WalkResult(Map.copyOf(depth), Set.copyOf(present), findLeaves(graph, depth), coreDepth);
    }

    private static void drain(TopologyGraph graph, Map<Long, Integer> depth,
                              Map<EdgeKind, Deque<Long>> pending, boolean classicalOnly) {
        int emptyRounds = 0;
        EdgeKind kind = EdgeKind.L3;
        int n = EdgeKind.values().length;
        // Stops after a full round of n kinds writes no new depth. A kind whose queue only holds
        // already-reached neighbours counts as empty.
        while (emptyRounds < n) {
            boolean progressed = expand(graph, kind, depth, pending, classicalOnly);
            emptyRounds = progressed ? 0 : emptyRounds + 1;
            kind = EdgeKind.values()[(kind.ordinal() + 1) % n];
        }
    }

    /** One wave of one kind: drain the frontier captured at wave start. */
    private static boolean expand(TopologyGraph graph, EdgeKind kind,
                                  Map<Long, Integer> depth, Map<EdgeKind, Deque<Long>> pending,
                                  boolean classicalOnly) {
        Deque<Long> queue = pending.get(kind);
        boolean progressed = false;
        // Devices added during this call wait for the kind's next turn, so each kind advances one
        // hop per round. L3 goes first, so it claims shared neighbours before the other kinds.
        for (int batch = queue.size(); batch > 0; --batch) {
            long current = queue.pollFirst();
            // Only devices with a written depth are ever queued, so this lookup always finds one.
            int nextDepth = depth.get(current) + 1;
            for (Long neighbour : graph.neighbours(current, kind)) {
                if (classicalOnly && graph.isTransitLink(current, neighbour)) {
                    continue;
                }
                if (depth.containsKey(neighbour)) {
                    continue;
                }
                depth.put(neighbour, nextDepth);
                for (Deque<Long> q : pending.values()) {
                    q.addLast(neighbour);
                }
                progressed = true;
            }
        }
        return progressed;
    }

    private static Set<Long> findLeaves(TopologyGraph graph, Map<Long, Integer> depth) {
        Set<Long> leaves = new TreeSet<>();
        for (Map.Entry<Long, Integer> e : depth.entrySet()) {
            long id = e.getKey();
            int own = e.getValue();
            boolean leaf = true;
            for (Long neighbour : graph.adjacent(id)) {
                Integer other = depth.get(neighbour);
                // A neighbour outside the walk or deeper rules a device out; equal depth does not.
                // A device with no neighbours is a leaf.
                if (other == null || other > own) {
                    leaf = false;
                    break;
                }
            }
            if (leaf) {
                leaves.add(id);
            }
        }
        return leaves;
    }
}
