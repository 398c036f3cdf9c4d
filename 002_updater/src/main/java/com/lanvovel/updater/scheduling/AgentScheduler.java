/*
 * Runs agent hierarchies on a Spring task scheduler, either repeatedly on a cron trigger or once
 * on demand as a normal or dry run. It records cron schedules and in-flight one-shot runs in two
 * maps keyed by hierarchy, and every task it builds receives a lock shared by all hierarchies with
 * the same parent agent. Public methods synchronize on the instance, and the completion callback
 * of a one-shot run takes the same monitor, so this class's map updates never interleave. A run
 * started while a hierarchy is scheduled reuses the schedule's initialization and leaves the
 * hierarchy running afterwards.
 */
package com.lanvovel.updater.scheduling;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.exception.SchedulerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class AgentScheduler implements IAgentScheduler {

    private static final Log log = LogFactory.getLog(AgentScheduler.class);

    private final ThreadPoolTaskScheduler scheduler;

    private final IConnectionService connectionService;
    private final ITargetUpdateService targetUpdateService;
    private final ILogService logService;

    /**
     * One lock per parent agent, created on first use by getAgentLock and handed to every task
     * built for a hierarchy with that parent.
     */
    private final Map<IAgent, Lock> agentLocks = new HashMap<>();
    /**
     * A hierarchy counts as scheduled exactly when it has an entry here; the entry keeps the cron
     * expression so stopExecution can restore the schedule.
     */
    private final Map<AgentHierarchy, ScheduledContext> scheduledAgents = new HashMap<>();
    /**
     * Holds the future of a pending or running one-shot task; stopAgent removes the entry when the
     * task ends, or stopExecution removes it.
     */
    private final Map<AgentHierarchy, Future<?>> executedAgents = new HashMap<>();

    public AgentScheduler(ThreadPoolTaskScheduler scheduler,
                          IConnectionService connectionService,
                          ITargetUpdateService targetUpdateService,
                          ILogService logService) {
        this.scheduler = scheduler;
        this.connectionService = connectionService;
        this.targetUpdateService = targetUpdateService;
        this.logService = logService;
    }

    @Override
    public synchronized void schedule(AgentHierarchy agentHierarchy, String cronExpr) {
        // Stop and cancel the existing schedule first
        if (!cancel(agentHierarchy, AgentOperation.SCHEDULE)) {
            // cancel reports true when nothing is scheduled, so this fails only when the existing
            // cron future refuses cancellation, which leaves the old schedule in place.
            throw new SchedulerException("Agent is already scheduled and can't be canceled");
        }

        agentHierarchy.init(AgentOperation.SCHEDULE);
        Runnable task = getAgentTask(agentHierarchy, AgentOperation.SCHEDULE);
        // CronTrigger rejects an invalid expression with IllegalArgumentException; by then the old
        // schedule is already cancelled and the hierarchy initialized, but nothing new is
        // recorded.
        ScheduledFuture<?> f = scheduler.schedule(task, new CronTrigger(cronExpr));
        scheduledAgents.put(agentHierarchy, new ScheduledContext(f, cronExpr));

        log.info(agentHierarchy.getName() + " scheduled: " + cronExpr);
    }

    @Override
    public synchronized void execute(AgentHierarchy agentHierarchy, boolean dryRun) {
        // Checked on the parent agent before any state changes.
        if (dryRun && !agentHierarchy.getParent().isDryRunSupported()) {
            throw new SchedulerException("Dry run is not supported");
        }

        boolean scheduled = isScheduled(agentHierarchy);

        if (isExecuting(agentHierarchy)) {
            throw new SchedulerException("Agent is currently running, please try again later");
        }

        AgentOperation op = dryRun ? AgentOperation.DRY_RUN : AgentOperation.RUN_NOW;
        // A scheduled hierarchy was already initialized by schedule, so it is not initialized
        // again for this run.
        if (!scheduled) {
            agentHierarchy.init(op);
        }

        Runnable task = getAgentTask(agentHierarchy, op);
        try {
            // Submitted straight to the underlying executor, so it runs once as soon as a thread
            // is free; any Throwable from the task is only logged, and the finally block always
            // clears the execution entry.
            Future<?> future = scheduler.getScheduledExecutor().submit(() -> {
                try {
                    task.run();
                    log.debug("Agent " + agentHierarchy.getId() + " task success");
                } catch (Throwable t) {
                    log.warn("Agent " + agentHierarchy.getId() + " task failed: " + t);
                } finally {
                    stopAgent(agentHierarchy, op);
                }
            });
            // stopAgent needs this instance's monitor, which execute still holds, so even a task
            // that finishes at once cannot remove its entry before this put.
            executedAgents.put(agentHierarchy, future);
        } catch (Throwable t) {
            // If submission fails, for example because the executor rejects the task, no entry is
            // left behind and the error propagates to the caller.
            executedAgents.remove(agentHierarchy);
            throw t;
        }
    }

    private void stopAgent(AgentHierarchy agentHierarchy, AgentOperation op) {
        synchronized (AgentScheduler.this) {
            executedAgents.remove(agentHierarchy);
            // While a cron schedule still owns the hierarchy, it stays initialized for the next
            // firing.
            if (!isScheduled(agentHierarchy)) {
                agentHierarchy.stop(op);
            }
        }
    }

    @Override
    public synchronized boolean cancel(AgentHierarchy agentHierarchy) {
        return cancel(agentHierarchy, AgentOperation.CANCEL);
    }

    @Override
    public synchronized void stopExecution(AgentHierarchy agentHierarchy) {
        // Removing the entry first means the task's own stopAgent later finds nothing to remove.
        Future<?> future = executedAgents.remove(agentHierarchy);
        if (future != null) {
            log.info(agentHierarchy.getName() + " stopping execution...");
            agentHierarchy.stop(AgentOperation.CANCEL);
            // cancel(true) interrupts the worker thread if the task is already running.
            future.cancel(true);
        }

        ScheduledContext context = scheduledAgents.get(agentHierarchy);
        if (context != null) {
            // Restore schedule
            log.info(agentHierarchy.getName() + " rescheduling...");
            // Once cancelTask removes the schedule entry, schedule finds nothing to cancel and
            // re-creates the cron task with the same expression, initializing the hierarchy again;
            // the monitor is reentrant, so the nested call is allowed.
            if (cancelTask(agentHierarchy, context.future, AgentOperation.CANCEL)) {
                schedule(agentHierarchy, context.cronExpr);
            }
        } else if (future == null) {
            // The hierarchy is neither running nor scheduled, and it is still told to stop.
            agentHierarchy.stop(AgentOperation.CANCEL);
        }
    }

    private boolean cancel(AgentHierarchy agentHierarchy, AgentOperation op) {
        ScheduledContext context = scheduledAgents.get(agentHierarchy);
        return context == null || cancelTask(agentHierarchy, context.future, op);
    }

    @Override
    public synchronized void cancelAll() {
        // Keys are copied because cancel removes entries from the map being iterated; schedules
        // are cancelled first, so stopExecution below finds no schedule to restore for those.
        Collection<AgentHierarchy> toBeCanceled = new ArrayList<>(scheduledAgents.keySet());
        for (AgentHierarchy ah : toBeCanceled) {
            try {
                cancel(ah);
            } catch (Throwable e) {
                log.warn(ah.getName() + " cancelled failed", e);
            }
        }

        toBeCanceled = new ArrayList<>(executedAgents.keySet());
        for (AgentHierarchy ah : toBeCanceled) {
            try {
                stopExecution(ah);
            } catch (Throwable e) {
                log.warn(ah.getName() + " stop failed", e);
            }
        }
    }

    @Override
    public synchronized String getCronExpr(AgentHierarchy agentHierarchy) {
        ScheduledContext context = scheduledAgents.get(agentHierarchy);
        return context != null ? context.cronExpr : null;
    }

    @Override
    public synchronized boolean isScheduled(AgentHierarchy agentHierarchy) {
        return scheduledAgents.get(agentHierarchy) != null;
    }

    @Override
    public synchronized boolean isExecuting(AgentHierarchy agentHierarchy) {
        return executedAgents.containsKey(agentHierarchy);
    }

    private boolean cancelTask(AgentHierarchy agentHierarchy, ScheduledFuture<?> future, AgentOperation op) {
        // The hierarchy is stopped before the cancel attempt and stays stopped even when
        // cancellation fails.
        agentHierarchy.stop(op);

        // A false result leaves the schedule entry in place; the failure is logged and reported
        // through the log service.
        if (!future.cancel(true)) {
            log.error(agentHierarchy.getName() + " can't be cancelled");
            logService.warn(500, "updater.agent.cancel.failed", new Object[]{agentHierarchy.getName()});
            return false;
        }

        scheduledAgents.remove(agentHierarchy);
        log.info(agentHierarchy.getName() + " cancelled");
        return true;
    }

    private Runnable getAgentTask(AgentHierarchy ah, AgentOperation op) {
        // The lock is keyed by the parent agent, so hierarchies under one agent share it.
        Lock lock = getAgentLock(ah.getParent());
        return new AgentTask(ah, lock, connectionService, targetUpdateService, logService,
            scheduler.getScheduledExecutor(), op);
    }

    private Lock getAgentLock(IAgent agent) {
        // Plain HashMap access is guarded because every caller path runs while holding the
        // instance monitor.
        return agentLocks.computeIfAbsent(agent, k -> new ReentrantLock());
    }

    private record ScheduledContext(ScheduledFuture<?> future, String cronExpr) {
    }
}
