/*
 * Runs UpdaterService on a real Configuration and AgentManager, with faked connection, log
 * service, scheduler and registrar; null fills the collaborators these tests do not reach. The
 * connection reports a version, a STARTED server and an updater with id 7 that lists agent 200
 * under updater 7 and agent 100 under updater 8. synchronizeUpdater checks the version before it
 * fetches the updater and schedules agents, and onMessage handles tasks. The calls the fakes
 * record are the only evidence of what the service did.
 */
package com.lanvovel.updater.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.exception.VersionException;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.UpdaterTask;
import com.lanvovel.nf2sl.web.entity.VersionElement;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.Fakes.Call;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.impl.AgentManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.config.Configuration;
import com.lanvovel.updater.scheduling.IAgentScheduler;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Synchronization with the controller: the version check, then the agents configured and
 * scheduled as the controller says; tasks reconfigure them.
 */
class UpdaterServiceTest {

    private final List<Call> logCalls = new CopyOnWriteArrayList<>();
    private final List<Call> schedulerCalls = new CopyOnWriteArrayList<>();
    private final List<Call> connectionCalls = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so each version case can set it before a new service is built.
     */
    private VersionElement version = new VersionElement("1.0.0", 1);

    private UpdaterService service() throws Exception {
        ILogService logService = Fakes.fake(ILogService.class, logCalls, Map.of());
        // Agent 200 belongs to updater 7 with a five-field cron, and agent 100 belongs to updater
        // 8.
        Updater controllerUpdater = JAXB.unmarshal(new StringReader("<updater><id>7</id>"
                + "<agent><id>200</id><cronExpr>*/5 * * * *</cronExpr><enabled>true</enabled><updaterId>7</updaterId>"
                + "<status>ENABLED</status></agent>"
                + "<agent><id>100</id><enabled>true</enabled><updaterId>8</updaterId><status>ENABLED</status></agent>"
                + "</updater>"), Updater.class);
        IConnectionService connection = Fakes.fake(IConnectionService.class, connectionCalls, Map.of(
                "getVersion", args -> version,
                "getServerStatus", args -> new ServerStatus("STARTED"),
                "syncUpdater", args -> controllerUpdater));
        return new UpdaterService(
                new Configuration("edfn1", URI.create("https://127.0.0.1:1/nfirapi"), null, "pw", null, null, null,
                        false),
                connection, logService, new AgentManager(logService, Fakes.fake(IControllerService.class)),
                Fakes.fake(IAgentScheduler.class, schedulerCalls, Map.of()), null, null, new TargetsContext(),
                null, Fakes.fake(IUpdaterRegistrar.class));
    }

    @Test
    void syncSchedulesTheAgentsAssignedHere() throws Exception {
        UpdaterService service = service();
        service.synchronizeUpdater();

        // agent 100 belongs to another updater: nothing is scheduled for it
        List<Call> schedules = schedulerCalls.stream().filter(c -> c.method().equals("schedule")).toList();
        assertEquals(1, schedules.size());
        assertEquals(200, ((AgentHierarchy) schedules.get(0).args()[0]).getId());
        assertEquals("0 */5 * * * *", schedules.get(0).args()[1]);
        assertTrue(logCalls.stream().anyMatch(c -> c.method().equals("info")
                && c.args()[1].equals("updater.agent.schedule.success") && List.of((Object[]) c.args()[2])
                        .equals(List.of("test agent 200", "*/5 * * * *"))));

        // a run-now task for an agent of this updater runs it, and a stop task of another's is refused
        service.onMessage(JAXB.unmarshal(new StringReader("<task><taskId>3</taskId><agent><id>200</id>"
                + "<cronExpr>now</cronExpr><updaterId>7</updaterId></agent></task>"), UpdaterTask.class));
        // "stop" with updaterId 8 targets another updater's assignment.
        service.onMessage(JAXB.unmarshal(new StringReader("<task><taskId>4</taskId><agent><id>200</id>"
                + "<cronExpr>stop</cronExpr><updaterId>8</updaterId></agent></task>"), UpdaterTask.class));
        // Only the execute call was made; the stop task led to no stopExecution.
        assertEquals(List.of("execute"), schedulerCalls.stream().map(Call::method)
                .filter(m -> m.equals("execute") || m.equals("stopExecution")).toList());
        // the stop task was answered though nothing was done
        assertTrue(connectionCalls.stream().anyMatch(c -> c.method().equals("sendTaskResponse")
                && c.args()[0].equals(4L)));
    }

    @Test
    void anOldOrIncompatibleControllerIsRefused() throws Exception {
        // The first two cases keep API version 1 and fail on the version string; the third fails
        // on API version 2, as the expected codes show.
        for (VersionElement v : List.of(new VersionElement("0.9.9", 1), new VersionElement("1.x", 1),
                new VersionElement("2.0", 2))) {
            version = v;
            logCalls.clear();
            // service() is called again on each pass so the connection answers with the current
            // version.
            assertThrows(VersionException.class, service()::synchronizeUpdater, v.toString());
            assertEquals(v.getApiVersion() == 1 ? "updater.incompatible.version" : "updater.incompatible.rest.version",
                    logCalls.get(0).args()[1]);
            // Every refusal is logged first, with code 505.
            assertEquals(505, logCalls.get(0).args()[0]);
        }
        // A refused version stops synchronization before syncUpdater is ever called.
        assertEquals(0, connectionCalls.stream().filter(c -> c.method().equals("syncUpdater")).count());
    }
}
