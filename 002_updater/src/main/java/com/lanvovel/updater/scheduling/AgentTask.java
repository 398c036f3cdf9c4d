/*
 * Runs one execution of an agent hierarchy as a Runnable, guarded by a shared lock so that a
 * concurrent second run is refused and reported with status 409. Progress goes out through the
 * connection service as 201 at start, then 200 or 500 depending only on the parent run or the
 * single agent run. With children, the parent first reads its watch list, then each child that
 * needs a run sends data-set operations or a streamed watch list to the target update service.
 * Watch lists are streamed through a pipe: a pool thread writes while the calling thread sends,
 * and read errors are both embedded in the stream and recorded in a shared reference.
 */
package com.lanvovel.updater.scheduling;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.client.TargetUpdateResult;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.ResponseProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentTask implements Runnable {
    private static final Log log = LogFactory.getLog(AgentTask.class);
    /**
     * Sentinel recorded when a watch-list read is interrupted; logWarn compares by reference, so
     * only this constant suppresses the report.
     */
    private static final String INTERRUPTED_EXCEPTION = "interrupted";

    private final AgentHierarchy agentHierarchy;
    private final IConnectionService connectionService;
    private final ITargetUpdateService targetUpdateService;
    private final ILogService logService;
    private final ExecutorService threadPool;
    private final Lock lock;

    private final AgentOperation op;

    public AgentTask(AgentHierarchy agentHierarchy, Lock lock, IConnectionService connectionService,
         ITargetUpdateService targetUpdateService, ILogService logService, ExecutorService threadPool,
         AgentOperation op) {
        this.agentHierarchy = agentHierarchy;
        this.lock = lock;
        this.connectionService = connectionService;
        this.targetUpdateService = targetUpdateService;
        this.logService = logService;
        this.threadPool = threadPool;
        this.op = op;
    }

    @Override
    public void run() {
        // tryLock does not wait, so an overlapping task sharing this lock is skipped and answered
        // with 409 rather than queued.
        if (lock.tryLock()) {
            sendTaskStatus(201, null);
            boolean success;
            try {
                if (agentHierarchy.hasChildren()) {
                    success = runParentAgent();
                    // Children run only after the parent succeeded and never in dry run; their
                    // results do not change success, so one failing child still yields 200.
                    if (success && !isDryRun()) {
                        // Iterating under the list's monitor keeps other code that synchronizes on
                        // the same list from changing it mid-iteration; runParentAgent locks it
                        // the same way.
                        synchronized (agentHierarchy.getChildren()) {
                            agentHierarchy.getChildren().stream()
                                 .filter(this::runRequired)
                                 .forEach(a -> runAgent(a.getAgent()));
                        }
                    }
                } else if (!isDryRun() && (agentHierarchy.getStatus() == AgentStatus.ENABLED || isRunNow())) {
                    success = runAgent(agentHierarchy.getParent());
                } else {
                    success = runParentAgent();
                }
            } finally {
                // The nested finally releases the lock even when finish() throws.
                try {
                    agentHierarchy.getParent().finish();
                } finally {
                    lock.unlock();
                }
            }
            if (success) {
                sendTaskStatus(200, null);
            } else {
                sendTaskStatus(500, "Agent execution failed, see logs for details");
            }
        } else {
            log.debug(agentHierarchy.getParent().getName() + " is already running!");
            sendTaskStatus(409, "Agent already started");
        }
    }

    /**
     * Sends the agent's data-set operations when it returns a non-null list, otherwise its full
     * watch list. onSuccess or onFail depends on whether any target was updated, while the return
     * value is task success. Any thrown failure calls onFail and returns false.
     */
    private boolean runAgent(IAgent agent) {
        assert !isDryRun();
        try {
            List<DataSetOps> dsOps = agent.getDataSetOperations();
            TargetUpdateResult result;
            if (dsOps == null) {
                result = updateWatchList(agent);
            } else {
                result = sendDataSetOps(agent, dsOps);
            }
            boolean anyUpdated = result.anyUpdated();
            boolean taskSuccess = result.taskSuccess();
            // Dirty peers are resynced only on the data-set path; the flags are ORed, so a failed
            // send followed by a successful resync still gives true.
            if (dsOps != null && targetUpdateService.hasDirtyPeers(agent.getId())) {
                TargetUpdateResult resync = resyncDirtyPeers(agent);
                anyUpdated |= resync.anyUpdated();
                taskSuccess |= resync.taskSuccess();
            }
            if (anyUpdated) {
                agent.onSuccess();
            } else {
                agent.onFail();
            }
            return taskSuccess;
        } catch (AgentInterruptedException e) {
            log.info(e.getMessage());
            agent.onFail();
        } catch (Throwable t) {
            log.warn(t);
            agent.onFail();
        }
        return false;
    }

    /**
     * Runs parent agent to prepare watch lists.
     */
    private boolean runParentAgent() {
        // In dry run the parent's dry run is attempted and true is returned even when it is
        // unsupported. Otherwise the parent only reads its watch list, with no target update.
        IAgent agent = agentHierarchy.getParent();
        try {
            if (isDryRun()) {
                dryRun(agent);
                return true;
            } else {
                boolean hasChildRunRequired;
                if (agentHierarchy.hasChildren()) {
                    synchronized (agentHierarchy.getChildren()) {
                        hasChildRunRequired = agentHierarchy.getChildren().stream()
                             .anyMatch(this::runRequired);
                    }
                } else {
                    hasChildRunRequired = false;
                }
                // When any child will run, the watch list is written to NullWriter and discarded;
                // otherwise null is passed.
                agent.readWatchList(hasChildRunRequired ? NullWriter.INSTANCE : null);
                agent.onSuccess();
                return true;
            }
        } catch (AgentInterruptedException e) {
            log.info(e.getMessage());
            agent.onFail();
        } catch (Throwable e) {
            // Besides the log line, the failure is reported through the log service unless it
            // carries the interrupt sentinel.
            log.warn(agent.getId() + ": agent task failed " + e);
            logWarn(agent, e.getMessage());
            agent.onFail();
        }
        return false;
    }

    /**
     * && binds tighter than ||, so a non-schedulable enabled child runs only under RUN_NOW and
     * only when its status is valid.
     */
    private boolean runRequired(AgentHierarchy.ChildAgent a) {
        return a.isEnabled() &&
             (a.isSchedulable() || isRunNow() && a.getStatus().isValid());
    }

    private boolean isRunNow() {
        return op == AgentOperation.RUN_NOW;
    }

    private boolean isDryRun() {
        return op == AgentOperation.DRY_RUN;
    }

    private void dryRun(IAgent agent) {
        if (agent.isDryRunSupported()) {
            agent.dryRun();
            agent.onSuccess();
        } else {
            log.error(agent.getName() + " dry run not supported");
        }
    }

    private TargetUpdateResult updateWatchList(IAgent agent) {
        return readAndSend(agent, (in, agentError) -> targetUpdateService.updateWatchList(agent.getId(), in, agentError));
    }

    private TargetUpdateResult resyncDirtyPeers(IAgent agent) {
        log.info(agent.getName() + ": full watch list for the targets out of sync");
        return readAndSend(agent, (in, agentError) -> targetUpdateService.resyncDirtyPeers(agent.getId(), in, agentError));
    }

    /**
     * Pairs a pool thread writing the watch list into a pipe with the calling thread passing the
     * reading end to the sender. The sender gets exception::get so it can check the agent error
     * while it reads. Whenever an error was recorded, the result is notSent, whatever the sender
     * returned.
     */
    private TargetUpdateResult readAndSend(IAgent agent, WatchListSender sender) {
        try (PipedInputStream in = new PipedInputStream(); PipedOutputStream out = new PipedOutputStream(in)) {
            AtomicReference<String> exception = new AtomicReference<>();
            log.debug(agent.getName() + " started");
            threadPool.execute(() -> {
                // Closing this writer closes the output end, which lets the reading side see end
                // of stream.
                try (Writer w = new OutputStreamWriter(out, Const.Protocol.CHARSET)) {
                    try {
                        agent.readWatchList(w);
                    } catch (AgentInterruptedException e) {
                        log.info(e.getMessage());
                        exception.set(INTERRUPTED_EXCEPTION);
                        writeErrorMessage(w, e.getMessage());
                    } catch (Throwable e) {
                        log.warn("Watch list read failed", e);
                        // A null message falls back to the class name, so the shared reference is
                        // still set and the failure is detected after sending.
                        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
                        exception.set(msg);
                        writeErrorMessage(w, msg);
                    }
                } catch (Throwable e) {
                    log.warn("Unexpected exception", e);
                }
            });
            // Blocks on this thread, reading the pipe while the pool thread fills it.
            TargetUpdateResult res = sender.send(in, exception::get);
            log.info(agent.getName() + " finished");
            if (exception.get() != null) {
                logWarn(agent, exception.get());
                return TargetUpdateResult.notSent();
            }
            return res;
        } catch (ResponseProcessingException | WebApplicationException e) {
            // An interrupted I/O cause is logged briefly and not reported through the log service.
            if (e.getCause() != null && e.getCause() instanceof InterruptedIOException) {
                log.warn("Watch list post interrupted: " + e); // do not log full stack trace here
            } else {
                log.warn("Watch list post failed", e);
                logWarn(agent, e.toString());
            }
        } catch (Exception e) {
            log.warn("Watch list update failed", e);
            logWarn(agent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return TargetUpdateResult.notSent();
    }

    private TargetUpdateResult sendDataSetOps(IAgent agent, List<DataSetOps> dsOps) {
        try {
            return targetUpdateService.addDataSetOps(agent.getId(), dsOps);
        } catch (ResponseProcessingException | WebApplicationException e) {
            if (e.getCause() != null && e.getCause() instanceof InterruptedIOException) {
                log.warn("DS operations post interrupted: " + e); // do not log full stack trace here
            } else {
                log.warn("DS operations post failed", e);
                logWarn(agent, e.toString());
            }
        } catch (Exception e) {
            log.warn("DS operations add failed", e);
            logWarn(agent, e.toString());
        }
        return TargetUpdateResult.notSent();
    }

    private void logWarn(IAgent agent, String excMsg) {
        // suppress if task has been interrupted
        if (excMsg != INTERRUPTED_EXCEPTION) {
            // A module id of 0 selects the message key without a module argument; any other id is
            // passed along.
            if (agent.getModuleId() == 0) {
                logService.warn(500, "updater.agent.execution.failed", agent.getName(), excMsg);
            } else {
                logService.warn(500, "updater.module.agent.execution.failed", agent.getModuleId(), agent.getName(), excMsg);
            }
        }
    }

    private void sendTaskStatus(int code, String err) {
        connectionService.sendTaskStatus(new AgentTaskResult(agentHierarchy.getId(), code, err));
    }

    private static void writeErrorMessage(Writer w, String msg) {
        // Quotes are doubled so the message can sit inside a quoted field, for example say "x"
        // becomes say ""x"".
        msg = Strings.CS.replace(msg, "\"", "\"\"");
        try {
            // Writes the message between {{error}} markers as a quoted field, followed by an empty
            // quoted field and a comma line; the flush pushes the characters buffered by
            // OutputStreamWriter into the pipe.
            w.write("\n\"{{error}}" + msg + "{{error}}\"");
            w.write("\n\"\"\n,\n");
            w.flush(); // important!
        } catch (IOException e) {
            log.warn("Watch list error message write failed: " + e);
        }
    }

    /**
     * Consumes the piped watch list; agentError returns the recorded read error, or null while
     * none was recorded.
     */
    private interface WatchListSender {
        TargetUpdateResult send(InputStream in, Supplier<String> agentError);
    }
}
