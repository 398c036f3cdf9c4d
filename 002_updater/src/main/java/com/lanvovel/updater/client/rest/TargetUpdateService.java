/*
 * Pushes an agent's watch list or data-set operations to its target peers. The primary goes
 * through the main connection service and every other peer through a registered peer connection.
 * Targets are narrowed to those this node feeds and then split by their dirty flag: in-sync
 * targets receive incremental operations, and dirty ones receive a full resync. Multi-target sends
 * run in parallel on a cached pool from an in-memory copy of the watch list, and an oversized list
 * goes only to the primary. Each target's outcome updates the shared TargetsContext dirty and
 * not-fed state and is totalled into a TargetUpdateResult.
 */
package com.lanvovel.updater.client.rest;

import static com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer.PRIMARY;

import com.lanvovel.client.exception.SessionTimeoutException;
import com.lanvovel.nf2sl.service.concurrent.NamedThreadFactory;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.exception.UpdaterConflictException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.PeerConnections;
import com.lanvovel.updater.client.TargetUpdateResult;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.config.IConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TargetUpdateService implements ITargetUpdateService {

    private static final Log log = LogFactory.getLog(TargetUpdateService.class);

    private final IConfiguration config;

    private final IConnectionService connectionService;

    private final PeerConnections peerConnections;

    private final TargetsContext targetsContext;

    private final ILogService logService;

    private final IUpdaterRegistrar registrar;

    /**
     * The cached pool creates threads on demand, so each concurrent target update can run on its
     * own thread.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(new NamedThreadFactory("target-update-"));

    public TargetUpdateService(IConfiguration config, IConnectionService connectionService,
            PeerConnections peerConnections, TargetsContext targetsContext, ILogService logService,
            IUpdaterRegistrar registrar) {
        this.config = config;
        this.connectionService = connectionService;
        this.peerConnections = peerConnections;
        this.targetsContext = targetsContext;
        this.logService = logService;
        this.registrar = registrar;
    }

    public void shutdown() {
        // shutdownNow interrupts in-flight updates; an interrupted peer update marks the peer
        // dirty, while an interrupted primary update rethrows.
        threadPool.shutdownNow();
    }

    @Override
    public TargetUpdateResult updateWatchList(int agentId, InputStream dsInput,
            Supplier<String> agentError) {
        Collection<UpdaterTargetPeer> targets = updateTargets(agentId);
        // With no fed target nothing is sent, and dsInput is returned unread.
        if (targets.isEmpty()) {
            return TargetUpdateResult.notSent();
        }
        return updateWatchList(agentId, dsInput, agentError, targets);
    }

    @Override
    public TargetUpdateResult addDataSetOps(int agentId, List<DataSetOps> operations) {
        var targets = updateTargets(agentId);
        if (targets.isEmpty()) {
            return TargetUpdateResult.notSent();
        }
        // Operations are incremental, so only peers without the dirty flag receive them; dirty
        // peers must first get a full list through resyncDirtyPeers.
        var inSync = filterTargets(agentId, targets, false);
        if (inSync.isEmpty()) {
            log.info(agentId + ": all the targets are out of sync, operations aren't sent");
            return TargetUpdateResult.notSent();
        }
        // Replayable is true because the operation list can be resent after a session-timeout
        // re-login.
        return update(agentId, inSync, target -> target.addDataSetOps(agentId, operations), true);
    }

    @Override
    public boolean hasDirtyPeers(int agentId) {
        // Unlike updateTargets, this path reports no warning when the agent has no targets at all.
        return !filterTargets(agentId, fedTargets(agentId), true).isEmpty();
    }

    @Override
    public TargetUpdateResult resyncDirtyPeers(int agentId, InputStream dsInput,
            Supplier<String> agentError) {
        var dirty = filterTargets(agentId, fedTargets(agentId), true);
        if (dirty.isEmpty()) {
            return TargetUpdateResult.notSent();
        }
        log.info(agentId + ": full watch list for " + dirty.size() + " targets out of sync");
        return updateWatchList(agentId, dsInput, agentError, dirty);
    }

    private Collection<UpdaterTargetPeer> updateTargets(int agentId) {
        var targets = targetsContext.getTargetPeers(agentId);
        if (targets.isEmpty()) {
            logService.warn(500, "updater.agent.targets.empty", agentId);
            return targets;
        }
        return fedTargets(agentId, targets);
    }

    private Collection<UpdaterTargetPeer> fedTargets(int agentId) {
        return fedTargets(agentId, targetsContext.getTargetPeers(agentId));
    }

    private List<UpdaterTargetPeer> fedTargets(int agentId, Collection<UpdaterTargetPeer> targets) {
        var fed = targets.stream()
                .filter(target -> targetsContext.isFed(agentId, target.getPeerUuid()))
                .toList();
        // Logs only when targets exist but this node feeds none of them.
        if (fed.isEmpty() && !targets.isEmpty()) {
            log.info(agentId + ": the watch list is updated by another EDFN on all the targets");
        }
        return fed;
    }

    private List<UpdaterTargetPeer> filterTargets(int agentId, Collection<UpdaterTargetPeer> targets,
            boolean dirty) {
        var dirtyTargets = targetsContext.getDirtyPeers(agentId);
        return targets.stream()
                .filter(target -> dirtyTargets.contains(target.getPeerUuid()) == dirty)
                .toList();
    }

    private TargetUpdateResult updateWatchList(int agentId, InputStream dsInput,
            Supplier<String> agentError, Collection<UpdaterTargetPeer> targets) {
        // A single target reads dsInput directly without buffering, so the send can't be replayed
        // after a timeout, and agentError is only consulted once the send fails.
        if (targets.size() == 1) {
            var target = targets.iterator().next();
            return result(target, update(target, agentId,
                    connection -> connection.updateWatchList(agentId, dsInput), false, agentError));
        }
        return updateTargets(agentId, dsInput, agentError, targets);
    }

    private static TargetUpdateResult result(UpdaterTargetPeer target, boolean updated) {
        var primary = PRIMARY == target;
        var primaryUpdated = primary && updated;
        // For example, an updated primary gives counts (1, 0) with both primary flags true, while
        // a failed peer gives (0, 1) with both flags false.
        return new TargetUpdateResult(updated ? 1 : 0, updated ? 0 : 1, primary, primaryUpdated);
    }

    private TargetUpdateResult updateTargets(int agentId, InputStream dsInput,
            Supplier<String> agentError, Collection<UpdaterTargetPeer> targets) {
        var maxSize = config.getMaxTargetsBufferSize();
        byte[] watchList;
        try {
            // readNBytes blocks until maxSize bytes have been read or the stream ends.
            watchList = dsInput.readNBytes(maxSize);
        } catch (IOException e) {
            throw new RuntimeException("Watch list read failed: agent=" + agentId, e);
        }
        // Reading exactly maxSize bytes counts as too big even if the stream ends right there;
        // with a max of 1000, a 1000-byte list takes the primary-only path.
        if (watchList.length == maxSize) {
            return updatePrimaryOnly(agentId, dsInput, watchList, targets, agentError);
        }
        // The stream has been fully read at this point, so the agent's error state is final, and
        // an agent failure stops any peer from receiving a partial list.
        var error = agentError.get();
        if (error != null) {
            log.warn(agentId + ": watch list isn't sent to " + targets.size() + " targets: " + error);
            return TargetUpdateResult.notSent();
        }
        return update(agentId, targets,
                target -> target.updateWatchList(agentId, new ByteArrayInputStream(watchList)), true);
    }

    private TargetUpdateResult updatePrimaryOnly(int agentId, InputStream dsInput, byte[] head,
            Collection<UpdaterTargetPeer> targets, Supplier<String> agentError) {
        UpdaterTargetPeer primary = null;
        List<String> skipped = new ArrayList<>();
        for (var target : targets) {
            if (PRIMARY == target) {
                primary = target;
                continue;
            }
            skipped.add(target.getName());
            // Skipped peers are marked dirty so that a later resyncDirtyPeers sends them the full
            // list.
            targetsContext.setDirty(agentId, target.getPeerUuid());
        }
        logService.warn(500, "updater.agent.watchlist.too.big", agentId,
                config.getMaxTargetsBufferSize(), String.join(", ", skipped));
        if (primary == null) {
            return TargetUpdateResult.notSent();
        }
        // the already buffered head is sent first, followed by the rest of the stream
        InputStream watchList = new SequenceInputStream(new ByteArrayInputStream(head), dsInput);
        // Not replayable, because the combined stream is consumed as it is sent.
        return result(primary, update(primary, agentId,
                connection -> connection.updateWatchList(agentId, watchList), false, agentError));
    }

    private TargetUpdateResult update(int agentId, Collection<UpdaterTargetPeer> targets,
            TargetUpdate update, boolean replayable) {
        // Copying into a list keeps the futures and their targets in the same index order.
        List<UpdaterTargetPeer> peers = new ArrayList<>(targets);
        var updates = peers.stream()
                .map(peer -> CompletableFuture.supplyAsync(
                        () -> update(peer, agentId, update, replayable, null), threadPool))
                .toList();
        var updated = 0;
        var primaryTargeted = false;
        var primaryUpdated = false;
        for (int i = 0; i < peers.size(); i++) {
            var target = peers.get(i);
            boolean targetUpdated;
            try {
                // Joining in order means the whole call waits for the slowest target.
                targetUpdated = updates.get(i).join();
            } catch (Throwable e) {
                // defensive, update(...) rethrows only for the primary
                log.warn(agentId + ": target update task failed: " + name(target), e);
                targetUpdated = false;
            }
            if (targetUpdated) {
                updated++;
            }
            if (PRIMARY == target) {
                primaryTargeted = true;
                primaryUpdated = targetUpdated;
            }
        }
        // For example, three peers with two accepted give 2 updated and 1 not updated.
        var result = new TargetUpdateResult(updated, peers.size() - updated, primaryTargeted,
                primaryUpdated);
        log.debug(agentId + ": targets updated: " + result);
        return result;
    }

    private boolean update(UpdaterTargetPeer target, int agentId, TargetUpdate update,
            boolean replayable, Supplier<String> agentError) {
        var primary = PRIMARY == target;
        try {
            IConnectionService connection;
            if (primary) {
                // The primary uses the shared connection service directly, while a peer must be
                // registered and needs a live peer connection.
                connection = connectionService;
            } else {
                if (!registrar.ensureRegistered(target)) {
                    log.warn(agentId + ": peer isn't registered: " + name(target));
                    // An unregistered peer is marked dirty without any send attempt.
                    targetsContext.setDirty(agentId, target.getPeerUuid());
                    return false;
                }
                connection = peerConnections.getAlive(target);
            }
            var updated = update(connection, update, replayable);
            // Success clears the dirty flag. A send that isn't accepted is put down to the agent
            // when agentError reports an error, and otherwise to the target.
            if (updated) {
                targetsContext.clearDirty(agentId, target.getPeerUuid());
            } else if (agentFailed(agentError)) {
                log.warn(agentId + ": watch list isn't sent to " + name(target)
                        + " due to agent error: " + agentError.get());
                targetsContext.setDirty(agentId, target.getPeerUuid());
            } else {
                onTargetFailed(agentId, target, "watch list isn't accepted");
            }
            return updated;
        } catch (UpdaterConflictException e) {
            // A conflict from the primary is handled as a failure, but from a peer it marks the
            // target as not fed.
            if (primary) {
                onTargetFailed(agentId, target, e.getMessage());
            } else {
                onTargetRejected(agentId, target, e.getMessage());
            }
            return false;
        } catch (Throwable e) {
            // Interruption isn't reported as a failure: a peer is just marked dirty, while the
            // primary rethrows so the caller sees it.
            if (isInterrupted(e)) {
                log.info(agentId + ": target update interrupted: " + name(target) + ": " + e);
                if (primary) {
                    throw e;
                }
                targetsContext.setDirty(agentId, target.getPeerUuid());
                return false;
            }
            var msg = primary
                    ? (e.getMessage() != null ? e.getMessage() : e.toString())
                    : peerConnections.errorMessage(target, e);
            log.warn(agentId + ": target update failed: " + name(target) + ": " + msg, e);
            onTargetFailed(agentId, target, msg);
            // Only primary failures propagate; a peer failure just counts as not updated.
            if (primary) {
                throw e;
            }
            return false;
        }
    }

    private static boolean isInterrupted(Throwable e) {
        // Walks the cause chain and stops at null or at a throwable that is its own cause, so the
        // loop always ends.
        for (var t = e; t != null && t != t.getCause(); t = t.getCause()) {
            if (t instanceof InterruptedIOException || t instanceof InterruptedException
                    || t instanceof AgentInterruptedException) {
                return true;
            }
        }
        return false;
    }

    private boolean update(IConnectionService connection, TargetUpdate update, boolean replayable) {
        try {
            return update.update(connection);
        } catch (SessionTimeoutException e) {
            if (!replayable) {
                // When the send is replayable, it logs in again and retries exactly once, and a
                // second timeout propagates.
                throw e; // a consumed stream cannot safely be replayed after re-login
            }
            log.info("Session timeout, login again");
            connection.login();
            return update.update(connection);
        }
    }

    private static boolean agentFailed(Supplier<String> agentError) {
        return agentError != null && agentError.get() != null;
    }

    private void onTargetRejected(int agentId, UpdaterTargetPeer target, String message) {
        // The warning is sent only when setNotFed returns true.
        if (targetsContext.setNotFed(agentId, target.getPeerUuid(), message)) {
            logService.warn(409, "updater.agent.target.rejected", agentId,
                    name(target), message);
        }
    }

    private void onTargetFailed(int agentId, UpdaterTargetPeer target, String message) {
        targetsContext.setDirty(agentId, target.getPeerUuid());
        // Peer failures also clear the registered flag, so the next update runs ensureRegistered
        // again.
        if (PRIMARY != target) {
            peerConnections.setRegistered(target.getPeerUuid(), false);
        }
        logService.warn(500, "updater.agent.target.update.failed", agentId,
                name(target), message);
    }

    private static String name(UpdaterTargetPeer target) {
        return PRIMARY == target ? "primary" : "peer " + target.getName();
    }

    /**
     * One send attempt against a connection, returning whether the target accepted it.
     */
    private interface TargetUpdate {

        boolean update(IConnectionService connection);
    }
}
