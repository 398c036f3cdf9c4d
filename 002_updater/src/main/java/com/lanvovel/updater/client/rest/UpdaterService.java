/*
 * Keeps the locally configured agents in line with the Controller and schedules their runs.
 * synchronizeUpdater is the full pass: it checks versions, reads the server state, syncs the
 * updater to get its id, agents and targets, and loads NFO peers. It then enables child agents
 * inside their parent hierarchies, and only after that configures and schedules top-level agents.
 * onMessage applies the Controller's WebSocket pushes one at a time, and the keep-alive loop
 * reruns the full pass when the subscription drops. updaterId, serverState, serverListeners and
 * controllerAgents are shared and changed under this object's lock, while the keep-alive loop and
 * its interruption share the connectionService lock.
 */
package com.lanvovel.updater.client.rest;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.VersionException;
import com.lanvovel.nf2sl.service.util.VersionUtils;
import com.lanvovel.nf2sl.web.entity.ActionElement;
import com.lanvovel.nf2sl.web.entity.CertificateDelete;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.nf2sl.web.entity.CertificateUpload;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.LoadBalancerPoolDeleteEvent;
import com.lanvovel.nf2sl.web.entity.NfoNodeModeEvent;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.UpdaterAgentsAssignedEvent;
import com.lanvovel.nf2sl.web.entity.UpdaterTargetPeerDeleteEvent;
import com.lanvovel.nf2sl.web.entity.UpdaterTargetsEvent;
import com.lanvovel.nf2sl.web.entity.UpdaterTask;
import com.lanvovel.nf2sl.web.entity.VersionElement;
import com.lanvovel.nf2sl.web.util.CronExprUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.IAgentManager;
import com.lanvovel.updater.client.ICertificateManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.IServerStateChangeListener;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.IUpdaterService;
import com.lanvovel.updater.client.PeerConnections;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.client.WebSocketListener;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.scheduling.IAgentScheduler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Connects to the Controller, applies received agents' configuration and schedules their execution
 */
public class UpdaterService extends ConfigurationAware implements IUpdaterService, WebSocketListener {
    private final IConnectionService connectionService;
    private final ILogService logService;
    private final IAgentManager agentManager;
    private final IAgentScheduler agentScheduler;
    private final ThreadPoolTaskScheduler scheduler;
    private final ICertificateManager certManager;
    private final TargetsContext targetsContext;
    private final PeerConnections peerConnections;
    private final IUpdaterRegistrar registrar;

    /**
     * Set by the keep-alive loop to its own thread, so interruptKeepAlive can wake it from its
     * sleep; cleared again by interruptKeepAlive.
     */
    private volatile Thread keepAliveThread;
    /**
     * Starts true so the first sendKeepAliveAtFixedRate call runs its loop; only
     * interruptKeepAlive sets it false, after which the loop exits and later calls return at once.
     */
    private final AtomicBoolean keepAliveStarted = new AtomicBoolean(true);
    /**
     * Stays 0 until the first successful syncUpdater; assignedHere and the rejection logs compare
     * agent assignments against it.
     */
    private long updaterId;
    //agentId -> listener
    private final Map<Integer, IServerStateChangeListener> serverListeners = new HashMap<>();
    // agentId -> last controller-provided agent state
    private final Map<Integer, ControllerAgent> controllerAgents = new HashMap<>();
    /**
     * Starts STOPPED, so agents that depend on the server state are not scheduled until a status
     * other than STOPPED arrives and fires the listeners.
     */
    private ServerState serverState = ServerState.STOPPED;

    public UpdaterService(IConfiguration config,
                          IConnectionService connectionService,
                          ILogService logService,
                          IAgentManager agentManager,
                          IAgentScheduler agentScheduler,
                          ThreadPoolTaskScheduler scheduler,
                          ICertificateManager certManager,
                          TargetsContext targetsContext,
                          PeerConnections peerConnections,
                          IUpdaterRegistrar registrar) {
        super(config);
        this.connectionService = connectionService;
        this.logService = logService;
        this.agentManager = agentManager;
        this.agentScheduler = agentScheduler;
        this.scheduler = scheduler;
        this.certManager = certManager;
        this.targetsContext = targetsContext;
        this.peerConnections = peerConnections;
        this.registrar = registrar;
    }

    /**
     * Full resync, run under this object's lock so no push message is applied midway. A
     * VersionException from checkVersion or any sync failure is rethrown before local state
     * changes. Children are enabled in their hierarchies before any top-level agent is configured,
     * so the parent sees its children's status when configureAndSchedule decides whether to
     * schedule it.
     */
    @Override
    public synchronized void synchronizeUpdater() {
        // Builds the descriptor of this updater that is sent to the Controller, which answers with
        // the stored updater.
        Updater upd = registrar.updaterConfig(false);
        checkVersion();
        // The server state is read before any agent is configured, so configureAndSchedule can
        // decide between scheduling now and waiting for a server-start event.
        onServerStatus(connectionService.getServerStatus());
        final Updater ctrlUpd;
        try {
            ctrlUpd = connectionService.syncUpdater(upd);
            // Every later assignedHere check depends on this id, so it must be set before the
            // agents are walked.
            updaterId = ctrlUpd.getId();
            log.info(String.format("Sync updater: id=%d uid=%s agents=%d", updaterId, ctrlUpd.getUpdaterUID(),
                    ctrlUpd.getAgents().size()));
        } catch (VersionException e) {
            // A version mismatch was already reported to the log service by checkVersion, so here
            // it is only logged locally. Other failures are reported with code 500, and both kinds
            // are rethrown.
            log.error(e);
            throw e;
        } catch (Throwable e) {
            logService.error(500, "updater.sync.failed", e.getMessage());
            throw e;
        }

        targetsContext.setUpdaterTargets(ctrlUpd.getTargets());

        // Collects the ids of the agents whose updaterId equals this updater's id; the registrar
        // gets the whole set at once, replacing any earlier one.
        Set<Integer> assigned = new HashSet<>();
        for (ConfigurableAgent conf : ctrlUpd.getAgents()) {
            targetsContext.setAgentTargets(conf.getId(), conf.getTargets());
            if (assignedHere(conf)) {
                assigned.add(conf.getId());
            }
        }
        registrar.setAssignedAgents(assigned);

        // Runs after the per-agent targets are stored. Its own failures are logged and swallowed,
        // so the agents are still configured without fresh peer data.
        syncTargets();

        // First pass, over child agents only. Each child is remembered and enabled in its parent's
        // hierarchy, with a DISABLED status turned into ENABLED when the agent has NFO peer
        // targets. Agents unknown to the agent manager are logged and skipped.
        for (ConfigurableAgent conf : ctrlUpd.getAgents()) {
            IAgent agent = agentManager.getAgent(conf.getId());
            if (agent == null) {
                log.error("Sync agent: not found " + conf.getId());
                continue;
            }

            if (agent.getParentId() != null) {
                AgentHierarchy ah = agentManager.getAgentHierarchy(agent.getParentId());

                // Child states are remembered here because the child is not passed through
                // configureAndSchedule during a sync; top-level agents are remembered inside
                // configureAndSchedule.
                rememberControllerAgent(conf);
                ah.enableChild(agent, conf.isEnabled(), effectiveStatus(agent, conf.getStatus()));

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Sync child agent %d: enabled=%s status=%s", agent.getId(),
                            conf.isEnabled(), conf.getStatus()));
                }
            }
        }

        // Second pass, over top-level agents only. A failure is logged and the loop moves on, so
        // one agent with a bad configuration does not stop the others from being scheduled.
        for (ConfigurableAgent conf : ctrlUpd.getAgents()) {
            IAgent agent = agentManager.getAgent(conf.getId());
            if (agent == null) {
                continue;
            }
            if (agent.getParentId() == null) {
                try {
                    fillConfigurationDataSets(agent, conf);
                    // A null task id means no task response is sent for a sync.
                    configureAndSchedule(null, conf);
                } catch (Throwable e) {
                    log.error("Agent configuration failed", e);
                }
            }
        }
    }

    /**
     * Downloads the NFO peer targets list of this updater, refreshes the targets cache and registers the updater
     * on the not yet registered targets
     */
    private void syncTargets() {
        try {
            List<UpdaterTargetPeer> targets = connectionService.getUpdaterTargets();
            // Called even when the Controller returns null, which stores null in the targets
            // context; retain and registration then run only for a non-null list.
            targetsContext.updateTargetPeers(targets);
            if (targets != null) {
                log.info("Total targets: " + targets.size());
                // Keeps open peer connections only for the peer uuids in the new list.
                peerConnections.retain(targets.stream().map(UpdaterTargetPeer::getPeerUuid).toList());
                registerOnPeers(targets);
            }
        } catch (Exception e) {
            logService.error(500, "updater.targets.sync.failed", e.getMessage());
            log.warn("UpdaterTargets sync failed", e);
        }
    }

    /**
     * Registers the updater on each not yet registered NFO peer
     *
     * @param peers targets to register on
     */
    private void registerOnPeers(Collection<UpdaterTargetPeer> peers) {
        for (UpdaterTargetPeer peer : peers) {
            if (!peerConnections.isRegistered(peer.getPeerUuid())) {
                // Each registration runs asynchronously on the shared scheduler and is not
                // awaited, so the sync goes on while the peers are being contacted.
                scheduler.execute(() -> registrar.registerOnPeer(peer));
            }
        }
    }

    /**
     * Attaches data records to each watch list's dataset in the Controller's configuration before
     * the agent is configured. A dataset with total 0 gets an empty list. An editable list, or one
     * the agent does not declare, is downloaded. Any other list gets null. For example, a total of
     * 3 with 2 downloaded records logs a size warning but still stores the 2 records.
     */
    private void fillConfigurationDataSets(IAgent agent, ConfigurableAgent conf) {
        if (CollectionUtils.isEmpty(conf.getWatchLists())) {
            return;
        }
        List<WatchListDto> wLists = agent.getListParams();
        if (CollectionUtils.isEmpty(wLists)) {
            log.warn(agent.getName() + " doesn't have watch lists");
            return;
        }
        for (WatchListDto wl : conf.getWatchLists()) {
            DataSetDto ds = wl.getDataSet();
            // Datasets without an id, or with id 0, are left untouched, without even a null record
            // list.
            if (ds == null || ds.getId() == 0) {
                continue;
            }
            List<DataRecordDto> records;
            if (ds.getTotal() != 0) {
                //data records are downloaded only for editable (or unknown) lists
                if (isEditableList(wLists, wl.getId())) {
                    records = connectionService.getAgentConfigDataRecords(conf.getId(), ds.getId());
                    if (records == null) {
                        log.warn(conf.getName() + " - " + wl.getName() + ": data records not provided");
                    } else {
                        if (ds.getTotal() != records.size()) {
                            log.warn(conf.getName() + " - " + wl.getName() + ": unexpected data records size: " +
                                    records.size());
                        }
                    }
                } else {
                    log.debug(conf.getName() + " - " + wl.getName() + ": skip config");
                    records = null;
                }
            } else {
                records = Collections.emptyList();
            }
            ds.setDataRecords(records);
        }
    }

    /**
     * Looks the list up by id among the agent's own watch lists and returns its editable flag. An
     * id the agent does not declare counts as editable, so its records are still downloaded.
     */
    private static boolean isEditableList(List<WatchListDto> list, int id) {
        for (WatchListDto wl : list) {
            if (wl.getId() == id) {
                return wl.isEditable();
            }
        }
        return true;
    }

    /**
     * The server status is read again right after subscribing, so a status change that happened
     * before the subscription took effect is still applied.
     */
    @Override
    public void subscribe() throws IOException {
        connectionService.subscribe(this);
        onServerStatus(connectionService.getServerStatus());
    }

    /**
     * Blocks the calling thread in a loop until interruptKeepAlive runs. Each round sleeps for the
     * configured interval, in milliseconds as Thread.sleep takes it, then sends a keep-alive. If
     * the WebSocket subscription is gone, it runs a full resync and subscribes again.
     */
    @Override
    public void sendKeepAliveAtFixedRate() {
        if (!keepAliveStarted.get()) {
            return;
        }
        log.info("Keep Alive started");
        keepAliveThread = Thread.currentThread();
        while (keepAliveStarted.get()) {
            try {
                Thread.sleep(config.getKeepAliveInterval());
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the flag check that follows decides
                // whether the loop ends.
                log.debug("Keep alive interrupted: " + e.getMessage());
            }

            if (!keepAliveStarted.get()) {
                break;
            }
            // interruptKeepAlive takes the same lock, so its interrupt cannot hit this thread
            // during a keep-alive, resync or subscribe call, only during the sleep.
            synchronized (connectionService) {
                try {
                    connectionService.keepAlive();
                } catch (Throwable e) {
                    log.warn("Controller is unavailable: " + e.getMessage(), e);
                }
                //resynchronize and resubscribe when the WebSocket subscription is lost
                try {
                    if (!connectionService.isSubscribed()) {
                        log.warn("WebSocket connection lost!");
                        // synchronizeUpdater rethrows its failures, which skips subscribe. The
                        // catch below logs the failure, and the next round tries again because the
                        // subscription is still missing.
                        synchronizeUpdater();
                        subscribe();
                    }
                } catch (Throwable e) {
                    log.warn("Controller subscription failed", e);
                }
            }
        }
        log.info("Keep Alive stopped");
    }

    @Override
    public void interruptKeepAlive() {
        // The flag is cleared before the lock is taken, so a loop that is still inside its locked
        // block sees false at its next check even if it is never interrupted.
        keepAliveStarted.set(false);
        synchronized (connectionService) {
            if (keepAliveThread != null) {
                keepAliveThread.interrupt();
                keepAliveThread = null;
            }
        }
    }

    /**
     * Dispatches a Controller push by the runtime type of its content. Agent configurations go to
     * configureAndSchedule with the task id, so a task response can be sent. Target, peer, pool
     * and mode events update the targets context and then re-evaluate target-dependent agents.
     * Unknown types are only logged.
     */
    @Override
    public void onMessage(UpdaterTask<?> task) {
        Object content = task.getContent();
        if (content == null) {
            log.warn("Empty message!");
            return;
        }
        if (content instanceof ConfigurableAgent) {
            configureAndSchedule(task.getTaskId(), (ConfigurableAgent) content);
        } else if (content instanceof ActionElement action) {
            switch (action.getType()) {
                case LOGS_REQUEST:
                    zipAndSendLogs(task.getTaskId());
                    break;
                case CERT_REQUEST:
                    onCertificateList(task.getTaskId());
                    break;
                default:
                    log.warn("Unexpected action type: " + action.getType());
            }
        } else if (content instanceof ServerStatus) {
            onServerStatus((ServerStatus) content);
        } else if (content instanceof CertificateUpload) {
            onCertificateUpload(task.getTaskId(), (CertificateUpload) content);
        } else if (content instanceof CertificateDelete) {
            onCertificateDelete(task.getTaskId(), (CertificateDelete) content);
        } else if (content instanceof NfoNodeModeEvent event) {
            // Only an actual mode change does anything. Switching to CENTRAL reloads the peer
            // list; any other new mode drops all peers and their connections. Either way the
            // DISABLED agents are rebuilt, because their peer targets may have changed.
            if (event.getModeNew() != event.getModeOld()) {
                if (event.getModeNew() == NfoNodeMode.CENTRAL) {
                    //fetch the peers on a switch to the central mode
                    syncTargets();
                } else {
                    log.info("NFO mode changed from " + event.getModeOld() + " to " + event.getModeNew());
                    targetsContext.updateTargetPeers(null); //no peers
                    //drop the peer connections
                    peerConnections.closeAll();
                }
                onTargetsChanged();
            }
        } else if (content instanceof UpdaterTargetsEvent targetsEvent) {
            targetsContext.setUpdaterTargets(targetsEvent.getTargets());
            onTargetsChanged();
        } else if (content instanceof UpdaterAgentsAssignedEvent assignedEvent) {
            onAgentsAssigned(assignedEvent.getAgentIds());
        } else if (content instanceof UpdaterTargetPeer peer) {
            targetsContext.addPeer(peer);
            onTargetsChanged();
            // A new peer is stored before the agents are re-evaluated, then registered on
            // asynchronously if no connection to it is registered yet.
            registerOnPeers(List.of(peer));
        } else if (content instanceof UpdaterTargetPeerDeleteEvent deleteEvent) {
            targetsContext.deletePeer(deleteEvent.getUuid());
            // The peer is removed from the context and its connection is invalidated before the
            // agents are re-evaluated, so no rebuilt agent counts it as a target.
            peerConnections.invalidate(deleteEvent.getUuid());
            onTargetsChanged();
        } else if (content instanceof LoadBalancerPool pool) {
            targetsContext.savePool(pool);
            onTargetsChanged();
        } else if (content instanceof LoadBalancerPoolDeleteEvent poolDel) {
            targetsContext.deletePool(poolDel.getId());
            onTargetsChanged();
        } else {
            log.warn("Ignore unexpected message from the Controller: " + content.getClass().getName());
        }
    }

    /**
     * Streams zipped logs through a pipe. A scheduler thread writes the zip into the output end
     * while this thread hands the input end to sendLogs. A pipe needs its writer and reader on
     * separate threads, otherwise the writer blocks once the pipe buffer is full. A zip failure is
     * only passed back through the AtomicReference and reported after the send returns.
     */
    private void zipAndSendLogs(Long taskId) {
        log.debug("Logs requested");
        try (PipedInputStream in = new PipedInputStream();
             PipedOutputStream out = new PipedOutputStream(in)) {

            AtomicReference<String> exception = new AtomicReference<>();
            scheduler.execute(() -> {
                try {
                    logService.zipLogs(out);
                    log.debug("Logs zipped successfully");
                } catch (Throwable e) {
                    log.warn("Zip logs failed", e);
                    exception.set(e.getMessage());
                }
            });
            connectionService.sendLogs(in, taskId);
            if (exception.get() != null) {
                logService.warn(500, "updater.zip.logs.failed", exception.get());
            }
        } catch (Throwable e) {
            log.warn("Logs send failed", e);
            logService.warn(500, "updater.zip.logs.failed", e.getMessage());
        }
    }

    /**
     * Returns ENABLED for a schedulable agent whose module is disabled on the primary controller while it has
     * NFO peer targets, otherwise the given status.
     */
    private AgentStatus effectiveStatus(IAgent agent, AgentStatus status) {
        // Example: a Controller status of DISABLED, an agent that can run when ENABLED, and at
        // least one target other than PRIMARY give ENABLED. With PRIMARY as the only target, the
        // DISABLED status is returned unchanged.
        if (agent.isSchedulable(AgentStatus.ENABLED) && targetDependent(status) && hasPeerTargets(agent.getId())) {
            log.info(agent.getId() + ": the module is disabled on the primary controller, the agent runs for its NFO peers");
            return AgentStatus.ENABLED;
        }
        return status;
    }

    /**
     * False when the configuration carries no updater id; otherwise the boxed id is unboxed and
     * compared with this updater's id by value.
     */
    private boolean assignedHere(ConfigurableAgent conf) {
        return conf.getUpdaterId() != null && conf.getUpdaterId() == updaterId;
    }

    /**
     * Whether the agent schedulability depends on its NFO peer targets, i.e. the module is disabled on the
     * primary controller.
     */
    private static boolean targetDependent(AgentStatus status) {
        return status == AgentStatus.DISABLED;
    }

    /**
     * Compares with PRIMARY by reference. An agent with no targets, or with PRIMARY as its only
     * target, has no peer targets.
     */
    private boolean hasPeerTargets(int agentId) {
        return targetsContext.getTargetPeers(agentId).stream()
                .anyMatch(target -> UpdaterTargetPeer.PRIMARY != target);
    }

    /**
     * Remembers the last controller-provided state to rebuild (re-schedule) the agent when the peer targets,
     * the peer list or the agent assignment change
     */
    private void rememberControllerAgent(ConfigurableAgent conf) {
        // A configuration without a status, such as the parent configuration built for a child
        // change, leaves the entry already stored for that agent in place.
        if (conf.getStatus() != null) {
            controllerAgents.put(conf.getId(),
                    new ControllerAgent(conf.getUpdaterId(), conf.isEnabled(), conf.getStatus()));
        }
    }

    /**
     * Re-schedules all target-dependent agents after a peer target or a peer change, so the schedulability is
     * recomputed without waiting for the Controller
     */
    private synchronized void onTargetsChanged() {
        // Rebuilds each remembered DISABLED agent from its stored id, assignment, enabled flag and
        // status only, so the cron is null and the hierarchy keeps its current expression.
        // Iterating the live map works because the rebuild stores the same agent id again, which
        // replaces a value and adds no key.
        controllerAgents.forEach((agentId, state) -> {
            if (!targetDependent(state.status())) {
                return;
            }
            ConfigurableAgent conf = new ConfigurableAgent();
            conf.setId(agentId);
            conf.setUpdaterId(state.updaterId());
            conf.setEnabled(state.enabled());
            conf.setStatus(state.status());
            try {
                configureAndSchedule(null, conf);
            } catch (Exception e) {
                log.warn(agentId + ": agent schedule failed after a target change", e);
            }
        });
    }

    /**
     * Applies the assigned agents set: reconfigures the agents whose assignment to this updater changed
     */
    private synchronized void onAgentsAssigned(List<Integer> agentIds) {
        // A null list counts as no agents assigned, so every remembered agent that was assigned to
        // this updater is rebuilt as unassigned and, apart from agent 1, disabled.
        Set<Integer> assigned = agentIds != null ? new HashSet<>(agentIds) : Set.of();
        registrar.setAssignedAgents(assigned);
        log.info("Assigned agents: " + assigned);

        //snapshot, the rebuild would update the map in place
        new HashMap<>(controllerAgents).forEach((agentId, state) -> {
            // Example: with updaterId 7, a remembered agent 5 stored with updaterId 7 and a new
            // list of [5] gives 7 equal to 7, so it is skipped. A new list of [] gives null, so
            // agent 5 is rebuilt with no updater.
            Long updater = assigned.contains(agentId) ? updaterId : null;
            if (Objects.equals(updater, state.updaterId())) {
                return;
            }
            ConfigurableAgent conf = new ConfigurableAgent();
            conf.setId(agentId);
            conf.setUpdaterId(updater);
            conf.setEnabled(state.enabled());
            conf.setStatus(state.status());
            try {
                configureAndSchedule(null, conf);
            } catch (Exception e) {
                log.warn(agentId + ": agent schedule failed after an assignment change", e);
            }
        });
    }

    /**
     * Last controller-provided manageability state of an agent
     */
    private record ControllerAgent(Long updaterId, boolean enabled, AgentStatus status) {
    }

    /**
     * Applies one agent configuration and sets its schedule. The cron value picks the action:
     * "now" runs the agent, "dryRun" runs it as a dry run, "stop" stops a running execution, and
     * anything else sets the schedule. A child configuration is applied to its parent's hierarchy,
     * and then the parent is rebuilt through a recursive call. Reentrant synchronization lets that
     * recursion and the scheduleAgent calls take the lock again.
     */
    private synchronized void configureAndSchedule(Long taskId, ConfigurableAgent agentConf) {
        boolean needResponse = taskId != null;
        //agent 1 is enabled for any updater, the others only when assigned to this updater
        boolean agentEnabledForUpdater = 1 == agentConf.getId() || assignedHere(agentConf);
        //the task response is sent here only if neither schedule nor cancel has reported the result
        targetsContext.setAgentTargets(agentConf.getId(), agentConf.getTargets());
        // Stored before configuring so the targets, assignment and remembered state already hold
        // the new values when the agent manager or a later rebuild reads them.
        registrar.setAgentAssigned(agentConf.getId(), assignedHere(agentConf));
        rememberControllerAgent(agentConf);
        try {
            // A null agent skips all scheduling; the task response, if any, is still sent at the
            // end.
            IAgent agent = agentManager.configureAgent(agentConf);
            if (agent != null) {
                if (agent.getParentId() == null) {
                    AgentHierarchy ah = agentManager.getAgentHierarchy(agent.getId());
                    if ("now".equalsIgnoreCase(agentConf.getCronExpr())) {
                        // Only an immediate run requires the agent to be schedulable as ENABLED;
                        // dry run and stop check only that the agent is enabled for this updater.
                        if (agentEnabledForUpdater && agent.isSchedulable(AgentStatus.ENABLED)) {
                            agentScheduler.execute(ah, false);
                        } else {
                            log.info(agent.getId() + ": " + agent.getName() + ": run now rejected, agent.updaterId=" +
                                    agentConf.getUpdaterId() + " updaterId=" + updaterId);
                        }
                    } else if ("dryRun".equalsIgnoreCase(agentConf.getCronExpr())) {
                        if (agentEnabledForUpdater) {
                            agentScheduler.execute(ah, true);
                        } else {
                            log.info(agent.getId() + ": " + agent.getName() + ": dry run rejected, agent.updaterId=" +
                                    agentConf.getUpdaterId() + " updaterId=" + updaterId);
                        }
                    } else if ("stop".equalsIgnoreCase(agentConf.getCronExpr())) {
                        if (agentEnabledForUpdater) {
                            agentScheduler.stopExecution(ah);
                        } else {
                            log.info(agent.getId() + ": " + agent.getName() + ": stop execution rejected, agent.updaterId=" +
                                    agentConf.getUpdaterId() + " updaterId=" + updaterId);
                        }
                    } else {
                        // An empty or null cron keeps the hierarchy's current expression, which is
                        // what the rebuilt configurations without a cron rely on.
                        if (StringUtils.isNotEmpty(agentConf.getCronExpr())) {
                            ah.setCronExpr(agentConf.getCronExpr());
                        }
                        boolean enabled = agentConf.isEnabled();
                        ah.setEnabled(enabled);
                        // A parent with children runs only if at least one child is enabled or the
                        // agent is schedulable as NO_MODULE. For example, an enabled parent whose
                        // children are all disabled falls into the cancel branch.
                        if (ah.hasChildren()) {
                            ah.syncChildStatus();
                            boolean hasEnabledChild = ah.hasEnabledChild();
                            log.debug(ah.getId() + ": status=" + ah.getStatus() + " enabled=" + agentConf.isEnabled() + " hasEnabledChild=" + hasEnabledChild);
                            enabled &= hasEnabledChild || agent.isSchedulable(AgentStatus.NO_MODULE);
                        } else {
                            ah.setStatus(effectiveStatus(agent, agentConf.getStatus()));
                        }
                        if (agentEnabledForUpdater && enabled && agent.isSchedulable(ah.getStatus())) {
                            boolean scheduleNow;
                            if (agent.isServerStatusIndependent()) {
                                scheduleNow = true;
                            } else {
                                // One listener per hierarchy id is kept and reused, so it can
                                // schedule the agent when the server starts and cancel it when the
                                // server stops.
                                serverListeners.putIfAbsent(ah.getId(), new Task(ah));
                                if (serverState == ServerState.STARTED) {
                                    scheduleNow = true;
                                } else {
                                    scheduleNow = false;
                                    // While the server is not started, any existing schedule is
                                    // cancelled now and the listener schedules it again later. If
                                    // a cancel was logged against the task, no separate response
                                    // is sent.
                                    needResponse &= !cancelAgent(taskId, ah);
                                }
                            }
                            // An explicit cron always reschedules. Without a cron, an agent that
                            // is already scheduled keeps its current schedule instead of being
                            // restarted.
                            if (scheduleNow && (agentConf.getCronExpr() != null || !agentScheduler.isScheduled(ah))) {
                                scheduleAgent(taskId, ah);
                                needResponse = false;
                            }
                        } else {
                            if (!agentEnabledForUpdater) {
                                log.info(agent.getId() + ": " + agent.getName() + ": disabled agent.updaterId=" +
                                        agentConf.getUpdaterId() + " updaterId=" + updaterId);
                            }
                            // Removing the listener keeps a later server start from scheduling an
                            // agent that is now disabled or unassigned.
                            serverListeners.remove(ah.getId());
                            needResponse &= !cancelAgent(taskId, ah);
                        }
                    }
                } else {
                    AgentHierarchy ah = agentManager.getAgentHierarchy(agent.getParentId());
                    // The child is enabled with its effective status, so a DISABLED child with
                    // peer targets still counts as enabled for its parent.
                    ah.enableChild(agent, agentConf.isEnabled(), effectiveStatus(agent, agentConf.getStatus()));

                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Configure child agent %d: enabled=%s status=%s", agent.getId(),
                                agentConf.isEnabled(), agentConf.getStatus()));
                    }

                    // The parent is rebuilt from its id, its hierarchy's enabled flag and the
                    // child's updater id only, with no cron or status. It therefore keeps its
                    // expression and takes its status from its children. The task id is passed on
                    // so the parent's schedule or cancel answers the task, and this level then
                    // sends no response of its own.
                    ConfigurableAgent parentAgentConf = new ConfigurableAgent();
                    parentAgentConf.setId(ah.getParent().getId());
                    parentAgentConf.setEnabled(ah.isEnabled());
                    parentAgentConf.setUpdaterId(agentConf.getUpdaterId());
                    configureAndSchedule(taskId, parentAgentConf);
                    needResponse = false;
                }
            }
        } catch (AgentConfigurationException e) {
            // The logged flag makes the failure be reported once even when the exception passes
            // back through the recursive parent call.
            if (!e.isLogged()) {
                logService.sendMessage(taskId, 503, e.getLevel(),
                        "updater.agent.config.failed", agentConf.getName(), e.getMessage());
                e.setLogged(true);
            }
            throw e;
        } catch (Throwable e) {
            logService.error(taskId, 500, "updater.agent.config.failed",
                    agentConf.getName(), e.getMessage());
            throw e;
        }

        if (needResponse) {
            // Only reached when neither a schedule nor a cancel was logged against this task id.
            connectionService.sendTaskResponse(taskId, null, null);
        }
    }

    /**
     * Registers the hierarchy with the agent scheduler using its cron plus a seconds field, then
     * logs success under the parent agent's name with the seconds field trimmed off again. It is
     * synchronized because server-state listeners also call it.
     */
    private synchronized void scheduleAgent(Long taskId, AgentHierarchy ah) {
        //the scheduler expects a seconds field
        agentScheduler.schedule(ah, CronExprUtils.addCronSeconds(ah.getCronExpr()));
        logService.info(taskId, "updater.agent.schedule.success",
                ah.getParent().getName(), CronExprUtils.trimCronSeconds(ah.getCronExpr()));
    }

    /**
     * Returns true only when a schedule existed and was cancelled and logged against the task;
     * false tells the caller that a task response is still owed.
     */
    private boolean cancelAgent(Long taskId, AgentHierarchy ah) {
        if (agentScheduler.isScheduled(ah)) {
            agentScheduler.cancel(ah);
            logService.info(taskId, "updater.agent.cancel.success", ah.getParent().getName());
            return true;
        }
        return false;
    }

    /**
     * Throws VersionException when the Controller is incompatible. That is the case when no
     * version or build number is returned, when the configured minimum compares higher than the
     * Controller's build, or when the build cannot be parsed. An API version mismatch with a
     * compatible build raises the REST-specific error instead. With an already incompatible build,
     * the mismatch is only logged as a warning and the general version error follows.
     */
    private void checkVersion() {
        VersionElement ver = connectionService.getVersion();
        String incompatibleCtrlVersion = null;
        if (ver != null && ver.getBuildNumber() != null) {
            log.info("Controller: " + ver);
            try {
                if (VersionUtils.compareVersions(config.getMinControllerVersion(), ver.getBuildNumber()) > 0) {
                    incompatibleCtrlVersion = ver.getBuildNumber();
                }
            } catch (NumberFormatException e) {
                log.warn("Wrong  version format " + e.getMessage());
                // A build number that cannot be parsed is treated as incompatible rather than
                // accepted.
                incompatibleCtrlVersion = ver.getBuildNumber();
            }
            if (config.getRestApiVersion() != ver.getApiVersion()) {
                if (incompatibleCtrlVersion == null) {
                    logService.error(505,
                            "updater.incompatible.rest.version",
                            config.getBuildNumber(), config.getRestApiVersion(),
                            ver.getBuildNumber(), ver.getApiVersion());
                    throw new VersionException(String.format(
                            "Incompatible NFO %d and EDFN %d REST API versions",
                            ver.getApiVersion(), config.getRestApiVersion()));
                } else {
                    log.warn(String.format(
                            "Incompatible External Data Feeder (%d) and Controller (%d) REST API version",
                            config.getRestApiVersion(), ver.getApiVersion()));
                }
            }
        } else {
            // A missing version answer is reported and rejected like an incompatible build, with
            // the value "n/a".
            incompatibleCtrlVersion = "n/a";
        }
        if (incompatibleCtrlVersion != null) {
            logService.error(505,
                    "updater.incompatible.version",
                    config.getBuildNumber(), incompatibleCtrlVersion,
                    config.getMinControllerVersion());
            throw new VersionException(String.format(
                    "Incompatible NFO %s and EDFN %s versions",
                    incompatibleCtrlVersion, config.getBuildNumber()));
        }
    }

    /**
     * A null status is logged and ignored, so the previous state stays in effect. Listeners fire
     * only on a change: STOPPED cancels each listener's agent, and any other new state schedules
     * it. For example, going from STOPPED to STARTED schedules every agent that was waiting for
     * the server.
     */
    private synchronized void onServerStatus(ServerStatus svrStatus) {
        if (svrStatus == null) {
            log.error("Server status unknown");
            return;
        }
        log.info("Server status: " + svrStatus.getState());
        ServerState state = ServerState.getByName(svrStatus.getState());
        if (serverState != state) {
            serverState = state;
            serverListeners.values().forEach(state == ServerState.STOPPED ? IServerStateChangeListener::onServerStopped :
                    IServerStateChangeListener::onServerStarted);
        }
    }

    private void onCertificateList(Long taskId) {
        try {
            List<CertificateInfo> certs = certManager.listCertificates();
            // The certificate list is returned as the payload of the task response; a failure is
            // reported through the log service, and no response is sent.
            connectionService.sendTaskResponse(taskId, null, new ListElement(null, certs));
        } catch (Throwable e) {
            log.warn("Certificate list failed", e);
            logService.error(taskId, 500, "updater.cfg.cert.list.failed", e);
        }
    }

    private void onCertificateUpload(Long taskId, CertificateUpload certUpload) {
        try {
            // The callback reports each certificate that is already stored under its alias and
            // SHA-1 instead of failing the import.
            Collection<CertificateInfo> certs = certManager.saveCertificate(certUpload.getAlias(),
                    new ByteArrayInputStream(certUpload.getData()),
                    (alias, sha1) -> logService.info("updater.cfg.cert.import.duplicate", alias, sha1));

            // Validity dates are printed as GMT calendar days, and the subject and issuer names
            // are cut to 62 characters for the log message.
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            for (CertificateInfo crt : certs) {
                logService.info("updater.cfg.cert.import.success",
                        StringUtils.abbreviate(crt.getSubjectDN(), 62), StringUtils.abbreviate(crt.getIssuerDN(), 62),
                        fmt.format(crt.getNotBefore()), fmt.format(crt.getNotAfter()),
                        crt.getSha1());
            }
            // The response is sent only after every imported certificate has been logged. A
            // failure produces a warning through the log service and no response.
            connectionService.sendTaskResponse(taskId, null, null);
        } catch (Throwable e) {
            log.warn("Certificate import failed", e);
            logService.warn(taskId, 500, "updater.cfg.cert.import.failed",
                    certUpload.getAlias(), e);
        }
    }

    private void onCertificateDelete(Long taskId, CertificateDelete crtDel) {
        String alias = crtDel.getAlias();
        try {
            certManager.deleteCertificate(alias);
            // Success is reported through the log service with the task id, and no separate task
            // response is sent.
            logService.info(taskId, "updater.cfg.cert.delete.success", alias);
        } catch (Throwable e) {
            log.warn("Certificate delete failed", e);
            logService.error(taskId, 500, "updater.cfg.cert.delete.failed", alias, e);
        }
    }

    /**
     * Server-state listener bound to one agent hierarchy. It schedules the agent when the server
     * starts and cancels it when the server stops. Each method catches its own failures, so one
     * agent's error does not stop onServerStatus from notifying the remaining listeners.
     */
    private class Task implements IServerStateChangeListener {
        private final AgentHierarchy ah;

        private Task(AgentHierarchy ah) {
            this.ah = ah;
        }

        @Override
        public void onServerStarted() {
            try {
                scheduleAgent(null, ah);
            } catch (AgentConfigurationException e) {
                // Reported once, using the same logged flag as configureAndSchedule; other
                // failures are reported and logged with the agent id.
                if (!e.isLogged()) {
                    logService.sendMessage(null, 503, e.getLevel(),
                            "updater.agent.schedule.failed", ah.getName(), e.getMessage());
                    e.setLogged(true);
                }
            } catch (Throwable e) {
                logService.error(500, "updater.agent.schedule.failed", ah.getName(), e.getMessage());
                log.warn(ah.getId() + ": onServerStarted schedule failed", e);
            }
        }

        @Override
        public void onServerStopped() {
            try {
                cancelAgent(null, ah);
            } catch (Throwable e) {
                logService.warn(500, "updater.agent.cancel.failed", ah.getName());
                log.warn(ah.getId() + ": onServerStopped cancel failed", e);
            }
        }
    }
}
