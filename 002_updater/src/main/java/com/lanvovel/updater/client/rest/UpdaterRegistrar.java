/*
 * Registers this updater on target peers and remembers, per peer UUID, when registration last
 * failed and whether the peer rejected it with a conflict. ensureRegistered returns at once for a
 * peer PeerConnections already marks registered, waits out a back-off after a failure, and
 * otherwise calls registerOnPeer, which syncs the shared configuration built by updaterConfig.
 * After a successful sync, the agents the peer reports are checked against the assigned-agent set,
 * and TargetsContext records which ones the peer does not feed. Per-peer state lives in concurrent
 * maps.
 */
package com.lanvovel.updater.client.rest;

import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.UpdaterConflictException;
import com.lanvovel.nf2sl.service.util.UpdaterUidUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentUtils;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.IAgentManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.PeerConnections;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.config.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers Updater on the target peers.
 */
public class UpdaterRegistrar implements IUpdaterRegistrar {
    private static final Log log = LogFactory.getLog(UpdaterRegistrar.class);

    private final IConfiguration config;
    private final IAgentManager agentManager;
    private final PeerConnections peerConnections;
    private final TargetsContext targetsContext;
    private final ILogService logService;
    /**
     * Peer UUID to System.nanoTime() of the last failed registration; cleared on success and read
     * by retryAllowed.
     */
    private final Map<String, Long> failureNanos = new ConcurrentHashMap<>();
    /**
     * Peer UUID to the last conflict message; its presence makes retryAllowed use the longer
     * conflict interval.
     */
    private final Map<String, String> rejections = new ConcurrentHashMap<>();
    /**
     * Back-off after an ordinary failure, one minute until setRetryIntervalMillis changes it;
     * volatile so other threads see the new value.
     */
    private volatile long retryIntervalNanos = TimeUnit.MINUTES.toNanos(1);

    /**
     * Minimum back-off after a conflict: with the default one-minute interval a rejected peer is
     * retried after 15 minutes, with a 20-minute interval after 20.
     */
    private static final long CONFLICT_RETRY_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(15);

    public UpdaterRegistrar(IConfiguration config, IAgentManager agentManager,
                            PeerConnections peerConnections,
                            TargetsContext targetsContext, ILogService logService) {
        this.config = config;
        this.agentManager = agentManager;
        this.peerConnections = peerConnections;
        this.targetsContext = targetsContext;
        this.logService = logService;
    }

    public void setRetryIntervalMillis(long retryIntervalMillis) {
        log.info("registration retryIntervalMillis=" + retryIntervalMillis);
        this.retryIntervalNanos = TimeUnit.MILLISECONDS.toNanos(retryIntervalMillis);
    }

    /**
     * Agent ids this updater feeds; only these produce a not-fed warning in verifyAgentFeeds.
     */
    private final Set<Integer> assignedAgents = ConcurrentHashMap.newKeySet();

    @Override
    public void setAssignedAgents(Collection<Integer> agentIds) {
        // Removing stale ids before adding new ones keeps ids present in both collections in the
        // set throughout, so a concurrent feedsAgent call never misses them.
        assignedAgents.retainAll(agentIds);
        assignedAgents.addAll(agentIds);
    }

    @Override
    public void setAgentAssigned(int agentId, boolean assigned) {
        if (assigned) {
            assignedAgents.add(agentId);
        } else {
            assignedAgents.remove(agentId);
        }
    }

    @Override
    public Updater updaterConfig(boolean shared) {
        Updater upd = new Updater();
        // A shared updater sends a UID derived by UpdaterUidUtils.sharedUid; a non-shared one
        // sends the configured UID as is.
        upd.setUpdaterUID(shared ? UpdaterUidUtils.sharedUid(config.getUid()) : config.getUid());
        upd.setVersion(config.getBuildNumber());
        upd.setApiVersion(config.getRestApiVersion());
        upd.setAgents(getAgentsConfigs());
        upd.setShared(shared);
        return upd;
    }

    @Override
    public boolean ensureRegistered(UpdaterTargetPeer peer) {
        if (peerConnections.isRegistered(peer.getPeerUuid())) {
            return true;
        }
        if (!retryAllowed(peer.getPeerUuid())) {
            return false;
        }
        return registerOnPeer(peer);
    }

    @Override
    public boolean registerOnPeer(UpdaterTargetPeer peer) {
        try {
            IConnectionService peerConnection = peerConnections.get(peer);
            // Peers always receive the shared configuration, so the UID check below compares
            // against the shared UID.
            Updater updaterConfig = updaterConfig(true);
            Updater upd = peerConnection.syncUpdater(updaterConfig);
            // Dropping the failure and rejection records on success makes a later failure start a
            // fresh back-off.
            peerConnections.setRegistered(peer.getPeerUuid(), true);
            failureNanos.remove(peer.getPeerUuid());
            rejections.remove(peer.getPeerUuid());
            log.info(String.format("Registered on the peer: id=%d uid=%s uuid=%s name=%s agents=%d",
                    upd.getId(), upd.getUpdaterUID(), peer.getPeerUuid(), peer.getName(),
                    upd.getAgents() != null ? upd.getAgents().size() : 0));
            if (!Objects.equals(updaterConfig.getUpdaterUID(), upd.getUpdaterUID())) {
                log.warn("Unexpected UID on the peer "
                        + peer.getPeerUuid() + ": " + upd.getUpdaterUID()
                        + ", expected " + updaterConfig.getUpdaterUID());
            }
            verifyAgentFeeds(peer, upd);
            return true;
        } catch (UpdaterConflictException e) {
            failureNanos.put(peer.getPeerUuid(), System.nanoTime());
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            // Map.put returns the previous message, so the log service is warned only when this
            // peer's rejection message is new or has changed.
            if (!message.equals(rejections.put(peer.getPeerUuid(), message))) {
                logService.warn(409, "updater.peer.register.rejected",
                        new Object[]{peer.getName(), message});
            }
            log.warn("Registration on the peer is rejected: " + peer.getPeerUuid() + ": " + message);
            return false;
        } catch (Throwable e) {
            // Any other failure drops the conflict record, so the next retry waits
            // retryIntervalNanos instead of 15 minutes.
            failureNanos.put(peer.getPeerUuid(), System.nanoTime());
            rejections.remove(peer.getPeerUuid());
            logService.warn(500, "updater.peer.register.failed",
                    new Object[]{peer.getName(), peerConnections.errorMessage(peer, e)});
            log.warn("Registration on the peer failed: " + peer.getPeerUuid(), e);
            return false;
        }
    }

    private void verifyAgentFeeds(UpdaterTargetPeer peer, Updater upd) {
        if (upd.getAgents() == null) {
            return;
        }
        for (ConfigurableAgent a : upd.getAgents()) {
            // An agent with no owning updater, or owned by the updater just registered, is fed on
            // this peer; any other owner marks it not fed, except agent id 1, which is skipped.
            if (a.getUpdaterId() == null || a.getUpdaterId() == upd.getId()) {
                targetsContext.clearNotFed(a.getId(), peer.getPeerUuid());
            } else if (a.getId() != 1) {
                if (targetsContext.setNotFed(a.getId(), peer.getPeerUuid(),
                        NOT_FED_ON_PEER) && feedsAgent(a.getId())) {
                    logService.warn(409, "updater.agent.target.not.fed",
                            new Object[]{a.getId(), peer.getName()});
                }
            }
        }
    }

    private boolean feedsAgent(int agentId) {
        return assignedAgents.contains(agentId);
    }

    private static final String NOT_FED_ON_PEER = "the agent is assigned to another EDFN on that node";

    private boolean retryAllowed(String peerUuid) {
        Long failed = failureNanos.get(peerUuid);
        if (failed == null) {
            return true;
        }
        long interval = rejections.containsKey(peerUuid)
                ? Math.max(retryIntervalNanos, CONFLICT_RETRY_INTERVAL_NANOS)
                : retryIntervalNanos;
        // Uses monotonic nanoTime differences; e.g. a failure at t with a one-minute interval
        // allows a retry from t plus 60,000,000,000 ns.
        return System.nanoTime() - failed >= interval;
    }

    private List<ConfigurableAgent> getAgentsConfigs() {
        Collection<IAgent> agents = agentManager.getAllAgents();
        List<ConfigurableAgent> configs = new ArrayList<>(agents.size());
        for (IAgent a : agents) {
            ConfigurableAgent conf = AgentUtils.toConfigurableAgent(a);
            clearPasswords(conf);
            configs.add(conf);
        }
        return configs;
    }

    /**
     * Sets to null the value of each custom parameter whose type is the password field type; a
     * null parameter list is left alone.
     */
    private void clearPasswords(ConfigurableAgent conf) {
        if (conf.getCustomParams() != null) {
            for (CustomParameter p : conf.getCustomParams()) {
                if (p.getType() instanceof TmplPasswordFieldTypeDto) {
                    p.setValue(null);
                }
            }
        }
    }
}
