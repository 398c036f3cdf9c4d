/*
 * Drives AgentTask directly and through AgentScheduler against fakes, recording every status code
 * sent over the connection and every watch list handed to the target service. The connection fake
 * appends each AgentTaskResult code to statuses. The target fake routes updateWatchList to send,
 * which drains the stream into sent as "agentId:content". Agents come from a real AgentManager, so
 * the TestAgent parents and children record their own events. Each test builds a fresh task with a
 * new lock, except the 409 test, which shares its lock with another thread holding it.
 */
package com.lanvovel.updater.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.Fakes.Call;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.TestAgent;
import com.lanvovel.updater.agent.impl.AgentManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.client.TargetUpdateResult;
import com.lanvovel.updater.exception.SchedulerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Agent runs: the watch list goes to the targets between the 201 and the final status.
 */
class AgentTaskTest {

    /**
     * These lists are thread-safe because pool and scheduler threads append to them while the test
     * thread reads them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<Call> logCalls = new CopyOnWriteArrayList<>();
    private final ILogService logService = Fakes.fake(ILogService.class, logCalls, Map.of());
    private final IConnectionService connection = Fakes.fake(IConnectionService.class, new CopyOnWriteArrayList<>(),
            Map.of("sendTaskStatus", args -> statuses.add(((AgentTaskResult) args[0]).getCode())));
    private final ITargetUpdateService targets = Fakes.fake(ITargetUpdateService.class, new CopyOnWriteArrayList<>(),
            Map.of("updateWatchList", this::send));
    private final AgentManager agents = new AgentManager(logService, Fakes.fake(IControllerService.class));
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * args are the agent id, the watch-list stream and an error supplier. The stream is closed
     * here once read, and a non-null error from the supplier swaps the first two counts and clears
     * the last flag of the returned result.
     */
    @SuppressWarnings("unchecked")
    private Object send(Object[] args) {
        try (InputStream in = (InputStream) args[1]) {
            sent.add(args[0] + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean agentFailed = ((Supplier<String>) args[2]).get() != null;
        return new TargetUpdateResult(agentFailed ? 0 : 1, agentFailed ? 1 : 0, true, !agentFailed);
    }

    @AfterEach
    void shutdown() {
        // shutdownNow interrupts any task the test left running in the pool.
        pool.shutdownNow();
    }

    /**
     * The task runs on the calling thread, and the assertions right after rely on statuses and
     * sent being complete once it returns.
     */
    private void run(AgentHierarchy ah, ReentrantLock lock, AgentOperation op) {
        new AgentTask(ah, lock, connection, targets, logService, pool, op).run();
    }

    @Test
    void runNowSendsTheWatchList() {
        AgentHierarchy ah = agents.getAgentHierarchy(200);
        run(ah, new ReentrantLock(), AgentOperation.RUN_NOW);
        // 201 is reported first, then the final 200, and the parent's list is sent once under its
        // own id.
        assertEquals(List.of(201, 200), statuses);
        assertEquals(List.of("200:10.0.0.0\n"), sent);
        assertEquals(List.of("read", "success"), ((TestAgent) ah.getParent()).events);
    }

    @Test
    void aFailingAgentSendsItsErrorAndEndsWith500() {
        AgentHierarchy ah = agents.getAgentHierarchy(200);
        TestAgent agent = (TestAgent) ah.getParent();
        agent.failure = new IllegalStateException("feed \"x\" down");
        run(ah, new ReentrantLock(), AgentOperation.RUN_NOW);
        assertEquals(List.of(201, 500), statuses);
        // The error reaches the target as a CSV field: the message between {{error}} markers, with
        // its inner quotes doubled, then an empty quoted field and a line holding a comma.
        assertEquals(List.of("200:\n\"{{error}}feed \"\"x\"\" down{{error}}\"\n\"\"\n,\n"), sent);
        assertEquals(List.of("read", "fail"), agent.events);
        assertTrue(logCalls.stream().anyMatch(c -> c.method().equals("warn")
                && c.args()[1].equals("updater.agent.execution.failed")));
    }

    @Test
    void aRunningAgentRefusesASecondRunWith409() throws InterruptedException {
        ReentrantLock lock = new ReentrantLock();
        // locked makes sure the other thread holds the lock before the task runs, and done keeps
        // it held until the task has returned. A task that waited for the lock instead of refusing
        // would hang here.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        pool.execute(() -> {
            lock.lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                lock.unlock();
            }
        });
        locked.await();
        run(agents.getAgentHierarchy(200), lock, AgentOperation.RUN_NOW);
        done.countDown();
        // Only 409 appears, with no 201 and nothing sent, so the refusal comes before the run
        // starts.
        assertEquals(List.of(409), statuses);
        assertEquals(List.of(), sent);
    }

    @Test
    void onlyEnabledSchedulableChildrenSendTheirLists() {
        AgentHierarchy ah = agents.getAgentHierarchy(100);
        // 101 is ENABLED and 102 is NO_MODULE. A SCHEDULE run skips 102 entirely, so its events
        // stay empty, while the RUN_NOW below accepts it.
        ah.enableChild(agents.getAgent(101), true, AgentStatus.ENABLED);
        ah.enableChild(agents.getAgent(102), true, AgentStatus.NO_MODULE);
        run(ah, new ReentrantLock(), AgentOperation.SCHEDULE);
        assertEquals(List.of(201, 200), statuses);
        // the parent prepares the data and its own list is discarded
        assertEquals(List.of("101:10.0.0.1\n"), sent);
        assertEquals(List.of("read", "success"), ((TestAgent) ah.getParent()).events);
        assertEquals(List.of(), ((TestAgent) agents.getAgent(102)).events);

        // a run-now also takes an enabled child whose status is valid
        statuses.clear();
        sent.clear();
        run(ah, new ReentrantLock(), AgentOperation.RUN_NOW);
        assertEquals(List.of("101:10.0.0.1\n", "102:10.0.0.2\n"), sent);
    }

    @Test
    void schedulerRunsOnCronAndCancels() throws InterruptedException {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(4);
        taskScheduler.initialize();
        try {
            AgentScheduler scheduler = new AgentScheduler(taskScheduler, connection, targets, logService);
            AgentHierarchy ah = agents.getAgentHierarchy(200);
            ah.setStatus(AgentStatus.ENABLED);
            // execute with true, a dry run, is refused with SchedulerException.
            assertThrows(SchedulerException.class, () -> scheduler.execute(ah, true), "no dry run support");

            // The six-field cron fires every second. The loop below polls up to 300 × 10 ms, about
            // 3 s, for the first 200.
            scheduler.schedule(ah, "* * * * * *");
            assertTrue(scheduler.isScheduled(ah));
            assertEquals("* * * * * *", scheduler.getCronExpr(ah));
            for (int i = 0; i < 300 && !statuses.contains(200); i++) {
                Thread.sleep(10);
            }
            assertTrue(scheduler.cancel(ah));
            assertFalse(scheduler.isScheduled(ah));
            // Later firings may already have added statuses, so only the first two are checked.
            assertEquals(List.of(201, 200), statuses.subList(0, 2));
            assertEquals("200:10.0.0.0\n", sent.get(0));
        } finally {
            // The scheduler is shut down in finally so that its threads don't outlive a failed
            // test.
            taskScheduler.shutdown();
        }
    }
}
