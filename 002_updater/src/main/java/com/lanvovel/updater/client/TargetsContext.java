/*
 * Tracks which update targets each agent must push to, and which of those targets each agent has
 * already synced. A registry of peers (by UUID and by pool) and the target configuration (the
 * global updater targets, overridden per agent) are combined by targetPeers into the peer list for
 * one agent. getDirtyPeers subtracts that agent's synced set from the list. Every change to peers,
 * pools or target configuration ends with retainSyncedPeers, which drops sync marks for peers no
 * longer targeted and forgets all not-fed rejections. All state is guarded by one read-write lock:
 * mutators take the write lock and queries take the read lock.
 */
package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.data.dto.UpdaterTarget;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPeer;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TargetsContext {
    private static final Log log = LogFactory.getLog(TargetsContext.class);
    /**
     * A rejection older than this counts as expired: isFed returns true again, and setNotFed
     * reports even an unchanged message.
     */
    private static final long NOT_FED_RETRY_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(15);
    private final Map<String, UpdaterTargetPeer> targetByUuid = new HashMap<>();
    /**
     * Pool id to the peers in that pool, in insertion order; each peer here is also held in
     * targetByUuid.
     */
    private final Map<Integer, Map<String, UpdaterTargetPeer>> targetsByPoolId = new HashMap<>();
    /**
     * Per-agent target overrides; an empty list is never stored, so agents without an entry fall
     * back to updaterTargets.
     */
    private final Map<Integer, List<UpdaterTarget>> targetsByAgentId = new HashMap<>();
    private List<UpdaterTarget> updaterTargets = List.of();
    /**
     * Peer UUIDs each agent has synced; setDirty and retainSyncedPeers remove sets that become
     * empty.
     */
    private final Map<Integer, Set<String>> syncedPeersByAgentId = new HashMap<>();
    /**
     * Per agent, the peers whose watch list another EDFN updated, with the time and message of the
     * latest rejection.
     */
    private final Map<Integer, Map<String, Rejection>> notFedByAgentId = new HashMap<>();
    private record Rejection(long nanos, String message) {
    }
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Replaces the whole peer registry; with null or empty input the registry stays empty, so
     * every agent targets the primary only.
     */
    public void updateTargetPeers(List<UpdaterTargetPeer> targets) {
        writeLock.lock();
        try {
            boolean hadPeers = !targetByUuid.isEmpty();
            targetByUuid.clear();
            targetsByPoolId.clear();
            if (targets != null) {
                targets.forEach(this::addTargetPeer);
            }
            retainSyncedPeers();
            logPeersChanged(hadPeers);
        } finally {
            writeLock.unlock();
        }
    }

    public void setUpdaterTargets(List<UpdaterTarget> targets) {
        writeLock.lock();
        try {
            // Null or empty input stores an empty list, so agents without an override then target
            // the primary only.
            this.updaterTargets = CollectionUtils.isEmpty(targets) ? List.of() : List.copyOf(targets);
            retainSyncedPeers();
            log.info("Updater targets: " + this.updaterTargets);
        } finally {
            writeLock.unlock();
        }
    }

    public void setAgentTargets(int agentId, List<UpdaterTarget> targets) {
        // Null leaves any existing override in place, while an empty list removes it.
        if (targets == null) {
            //agent config is indeterminate
            return;
        }
        writeLock.lock();
        try {
            if (targets.isEmpty()) {
                if (targetsByAgentId.remove(agentId) != null) {
                    log.info(agentId + ": agent targets removed, updater targets are used");
                }
            } else {
                targetsByAgentId.put(agentId, List.copyOf(targets));
                log.info(agentId + ": agent targets: " + targets);
            }
            retainSyncedPeers();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Once the mark is gone, getDirtyPeers lists the peer again while it is still targeted; a peer
     * that was not marked synced is left alone.
     */
    public void setDirty(int agentId, String peerUuid) {
        writeLock.lock();
        try {
            Set<String> synced = syncedPeersByAgentId.get(agentId);
            if (synced != null && synced.remove(peerUuid)) {
                log.info(agentId + ": target is out of sync: " + targetName(peerUuid));
                if (synced.isEmpty()) {
                    syncedPeersByAgentId.remove(agentId);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void clearDirty(int agentId, String peerUuid) {
        writeLock.lock();
        try {
            // add is true only for a new mark, so repeated calls log once.
            if (syncedPeersByAgentId.computeIfAbsent(agentId, k -> new HashSet<>()).add(peerUuid)) {
                log.info(agentId + ": target is in sync: " + targetName(peerUuid));
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @param message agent response message
     * @return true if the message is new, clearDirty should NOT be called
     */
    public boolean setNotFed(int agentId, String peerUuid, String message) {
        writeLock.lock();
        try {
            Map<String, Rejection> agentRejected = notFedByAgentId.computeIfAbsent(agentId, k -> new HashMap<>());
            Rejection prev = agentRejected.put(peerUuid, new Rejection(System.nanoTime(), message));
            // A report is made when there is no earlier rejection, the earlier one has expired, or
            // the message changed; the same message again within 15 minutes returns false.
            boolean report = prev == null || expired(prev) || !Objects.equals(prev.message(), message);
            if (report) {
                log.info(agentId + ": the watch list of " + targetName(peerUuid) + " is updated by another EDFN: " + message);
            }
            // The write lock is reentrant, so this nested call inside the held lock does not
            // block.
            setDirty(agentId, peerUuid);
            return report;
        } finally {
            writeLock.unlock();
        }
    }

    public void clearNotFed(int agentId, String peerUuid) {
        writeLock.lock();
        try {
            Map<String, Rejection> agentRejected = notFedByAgentId.get(agentId);
            if (agentRejected != null && agentRejected.remove(peerUuid) != null) {
                log.info(agentId + ": the watch list of " + targetName(peerUuid) + " is updated here again");
                if (agentRejected.isEmpty()) {
                    notFedByAgentId.remove(agentId);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns false only for a rejection recorded within the retry interval; one recorded 16
     * minutes ago has expired, so this returns true.
     */
    public boolean isFed(int agentId, String peerUuid) {
        readLock.lock();
        try {
            Map<String, Rejection> agentRejected = notFedByAgentId.get(agentId);
            if (agentRejected == null) {
                return true;
            }
            Rejection r = agentRejected.get(peerUuid);
            return r == null || expired(r);
        } finally {
            readLock.unlock();
        }
    }

    private static boolean expired(Rejection r) {
        // Subtracting nanoTime values keeps the elapsed-time comparison correct even if the
        // counter wraps.
        return System.nanoTime() - r.nanos() >= NOT_FED_RETRY_INTERVAL_NANOS;
    }

    /**
     * Every targeted peer not in the agent's synced set is dirty; with no synced set, all of them
     * are, and the primary is dirty when it is the fallback target.
     */
    public Set<String> getDirtyPeers(int agentId) {
        readLock.lock();
        try {
            Set<String> synced = syncedPeersByAgentId.get(agentId);
            Set<String> dirty = new HashSet<>();
            for (UpdaterTargetPeer target : targetPeers(agentId)) {
                if (synced != null && synced.contains(target.getPeerUuid())) {
                    continue;
                }
                dirty.add(target.getPeerUuid());
            }
            return dirty;
        } finally {
            readLock.unlock();
        }
    }

    public Collection<UpdaterTargetPeer> getTargetPeers(int agentId) {
        readLock.lock();
        try {
            return targetPeers(agentId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Resolution order: with no registered peers, the primary only, whatever the configuration;
     * otherwise the agent override, then the global targets, then the primary.
     */
    private Collection<UpdaterTargetPeer> targetPeers(int agentId) {
        if (targetByUuid.isEmpty()) {
            return List.of(UpdaterTargetPeer.PRIMARY);
        }
        List<UpdaterTarget> targets = targetsByAgentId.get(agentId);
        if (CollectionUtils.isEmpty(targets)) {
            targets = updaterTargets;
        }
        if (CollectionUtils.isEmpty(targets)) {
            return List.of(UpdaterTargetPeer.PRIMARY);
        }
        return resolveTargetPeers(targets);
    }

    public void addPeer(UpdaterTargetPeer targetPeer) {
        writeLock.lock();
        try {
            boolean hadPeers = !targetByUuid.isEmpty();
            addTargetPeer(targetPeer);
            retainSyncedPeers();
            logPeersChanged(hadPeers);
        } finally {
            writeLock.unlock();
        }
    }

    public void deletePeer(String peerUuid) {
        writeLock.lock();
        try {
            UpdaterTargetPeer tp = targetByUuid.remove(peerUuid);
            if (tp == null) {
                log.warn("TargetPeer not found and cannot be removed: " + peerUuid);
                return;
            }
            // Removing the peer from its pool's map too stops POOL targets from resolving to a
            // deleted peer.
            if (tp.getPoolId() != null) {
                Map<String, UpdaterTargetPeer> pool = targetsByPoolId.get(tp.getPoolId());
                pool.remove(peerUuid);
            }
            retainSyncedPeers();
            log.info("Remove " + tp);
            // The registry was non-empty before the removal, so a message is logged only if it is
            // now empty.
            logPeersChanged(true);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Rebuilds one pool's membership. Old members first lose their pool id, then each listed peer
     * is moved out of any other pool and assigned here; unknown UUIDs are logged and skipped.
     */
    public void savePool(LoadBalancerPool pool) {
        writeLock.lock();
        try {
            Map<String, UpdaterTargetPeer> peers = new LinkedHashMap<>();
            Map<String, UpdaterTargetPeer> prevPeers = targetsByPoolId.get(pool.getId());
            if (prevPeers != null) {
                // Without this step, peers dropped from the pool would keep a pool id that no
                // longer lists them.
                prevPeers.forEach((uuid, tp) -> tp.setPoolId(null));
            }
            if (pool.getPeers() != null) {
                for (LoadBalancerPeer p : pool.getPeers()) {
                    UpdaterTargetPeer tp = targetByUuid.get(p.getPeerUuid());
                    if (tp != null) {
                        // Removing the peer from its previous pool's map keeps it listed in one
                        // pool at a time.
                        if (tp.getPoolId() != null) {
                            Map<String, UpdaterTargetPeer> oldPool = targetsByPoolId.get(tp.getPoolId());
                            if (oldPool != null) {
                                oldPool.remove(tp.getPeerUuid());
                            }
                        }
                        peers.put(tp.getPeerUuid(), tp);
                        tp.setPoolId(pool.getId());
                    } else {
                        log.warn("TargetPeer not found: " + p.getPeerUuid());
                    }
                }
            }
            targetsByPoolId.put(pool.getId(), peers);
            retainSyncedPeers();
            log.info("Pool saved: id=" + pool.getId() + " name=" + pool.getName() + " peers=" + peers.keySet());
        } finally {
            writeLock.unlock();
        }
    }

    public void deletePool(int poolId) {
        writeLock.lock();
        try {
            Map<String, UpdaterTargetPeer> pool = targetsByPoolId.remove(poolId);
            if (pool != null) {
                // Members stay in the registry; they are only detached from the pool.
                pool.forEach((uuid, tp) -> tp.setPoolId(null));
                retainSyncedPeers();
                log.info("Pool deleted: " + poolId);
            } else {
                log.warn("Pool not found and cannot be deleted: " + poolId);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Merges the target entries in order into a map keyed by UUID, so a peer reached twice, for
     * example through a pool and ALL_PEERS, appears once at its first position. POOL or PEER
     * entries with null ids are ignored, and unknown pools or peers are logged and skipped, so the
     * result can be empty.
     */
    private Collection<UpdaterTargetPeer> resolveTargetPeers(List<UpdaterTarget> targets) {
        Map<String, UpdaterTargetPeer> peers = new LinkedHashMap<>();
        for (UpdaterTarget t : targets) {
            switch (t.getType()) {
                case PRIMARY 	-> peers.put("", UpdaterTargetPeer.PRIMARY);
                case ALL_PEERS 	-> peers.putAll(targetByUuid);
                case POOL 		-> {
					if (t.getPoolId() != null) {
						Map<String, UpdaterTargetPeer> pool = targetsByPoolId.get(t.getPoolId());
						if (pool != null) {
							peers.putAll(pool);
						} else {
							log.warn("Pool not found: " + t.getPoolId());
						}
					}
				}
                case PEER 	-> {
					if (t.getPeerUuid() != null) {
						UpdaterTargetPeer tp = targetByUuid.get(t.getPeerUuid());
						if (tp != null) {
							peers.put(tp.getPeerUuid(), tp);
						} else {
							log.warn("TargetPeer not found: " + t.getPeerUuid());
						}
					}
				}
            }
        }
        return List.copyOf(peers.values());
    }

    private void logPeersChanged(boolean hadPeers) {
        boolean hasPeers = !targetByUuid.isEmpty();
        // A message is logged only on a change between an empty and a non-empty registry.
        if (hadPeers == hasPeers) {
            return;
        }
        if (hasPeers) {
            //!hadPeers
            log.info("NFO peers: " + targetByUuid.size() + ", the target configuration of the agents is used again");
        } else {
            //hadPeers
            log.info("No NFO peers: the agents update the primary controller only");
        }
    }

    private void addTargetPeer(UpdaterTargetPeer targetPeer) {
        // An entry with the same UUID is replaced, and a pool map is created on first use.
        targetByUuid.put(targetPeer.getPeerUuid(), targetPeer);
        if (targetPeer.getPoolId() != null) {
            targetsByPoolId.computeIfAbsent(targetPeer.getPoolId(), k -> new LinkedHashMap<>())
                .put(targetPeer.getPeerUuid(), targetPeer);
        }
        log.info("Add " + targetPeer);
    }

    /**
     * Clearing every rejection makes isFed true for all peers after any configuration change. Each
     * agent's synced set is then cut down to its current targets, and agents left with none are
     * removed.
     */
    private void retainSyncedPeers() {
        notFedByAgentId.clear();
        syncedPeersByAgentId.entrySet().removeIf(e -> {
            Set<String> targets = targetPeers(e.getKey()).stream()
                .map(UpdaterTargetPeer::getPeerUuid)
                .collect(Collectors.toSet());
            e.getValue().retainAll(targets);
            return e.getValue().isEmpty();
        });
    }

    private static String targetName(String peerUuid) {
        // The primary is logged under a readable name instead of its UUID.
        return UpdaterTargetPeer.PRIMARY.getPeerUuid().equals(peerUuid) ? "primary_controller" : peerUuid;
    }
}
