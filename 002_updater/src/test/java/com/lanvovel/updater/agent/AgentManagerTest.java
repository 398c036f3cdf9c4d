/*
 * Drives a real AgentManager over the TestAgent classes, with faked log and controller services.
 * The tests look up hierarchies by parent id and derive a parent's status from its children
 * through enableChild and syncChildStatus. They also check configureAgent: it fills a missing
 * name, calls updateCustomParams only when a value changes, returns null for an unknown id and
 * puts the old parameters back when a watch list is refused.
 */
package com.lanvovel.updater.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.AgentNotFoundException;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.impl.AgentManager;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Agents found through ServiceLoader, their hierarchy, and their configuration from the controller.
 */
class AgentManagerTest {

    private final ILogService logService = Fakes.fake(ILogService.class);
    /**
     * JUnit makes a new test instance per method, so each test gets freshly discovered agents and
     * no recorded events or statuses carry over.
     */
    private final AgentManager manager = new AgentManager(logService, Fakes.fake(IControllerService.class));

    @Test
    void discoveredAgentsFormParentChildHierarchies() {
        // Two top-level agents (100 and 200) plus the two children of 100 make four.
        assertEquals(4, manager.getAllAgents().size());
        // The manager injects its own log service into each discovered agent; agent 200's public
        // field shows which one it got.
        assertSame(logService, ((TestAgent) manager.getAgent(200)).logService);

        AgentHierarchy parent = manager.getAgentHierarchy(100);
        assertTrue(parent.hasChildren());
        // children are sorted by id whatever the discovery order
        assertEquals(List.of(101, 102), parent.getChildren().stream().map(c -> c.getAgent().getId()).toList());
        assertFalse(manager.getAgentHierarchy(200).hasChildren());
        assertEquals("0 * * * * *", manager.getAgentHierarchy(200).getCronExpr());
        // Agent 101 is a child, so it has no hierarchy of its own and the lookup throws
        // AgentNotFoundException.
        assertThrows(AgentNotFoundException.class, () -> manager.getAgentHierarchy(101));
    }

    @Test
    void parentStatusFollowsItsChildren() {
        AgentHierarchy parent = manager.getAgentHierarchy(100);
        IAgent childA = manager.getAgent(101);
        IAgent childB = manager.getAgent(102);

        parent.syncChildStatus();
        // No child has been enabled yet, so syncing leaves the parent DISABLED.
        assertEquals(AgentStatus.DISABLED, parent.getStatus());
        assertFalse(parent.hasEnabledChild());

        parent.enableChild(childA, true, AgentStatus.NO_MODULE);
        parent.enableChild(childB, false, AgentStatus.INVALID);
        parent.syncChildStatus();
        // Child A is enabled with NO_MODULE and child B is disabled, so the parent takes A's
        // status, NO_MODULE.
        assertEquals(AgentStatus.NO_MODULE, parent.getStatus());
        // enabled but not schedulable in its status
        assertFalse(parent.hasEnabledChild());

        parent.enableChild(childA, true, AgentStatus.ENABLED);
        parent.syncChildStatus();
        assertEquals(AgentStatus.ENABLED, parent.getStatus());
        assertTrue(parent.hasEnabledChild());

        // an invalid parent keeps its status
        parent.setStatus(AgentStatus.INVALID_WL);
        parent.syncChildStatus();
        assertEquals(AgentStatus.INVALID_WL, parent.getStatus());
        // hasEnabledChild reports false while the parent is INVALID_WL, even though child A is
        // still ENABLED.
        assertFalse(parent.hasEnabledChild());
    }

    @Test
    void configurationUpdatesChangedParametersOnly() {
        TestAgent agent = (TestAgent) manager.getAgent(200);
        ConfigurableAgent conf = conf(200, "s3cret");
        assertSame(agent, manager.configureAgent(conf));
        assertEquals("test agent 200", conf.getName(), "an empty name takes the agent's");
        // The first conf carries "s3cret", the value the agent already holds, so no update is
        // made.
        assertEquals(List.of(), agent.events);

        manager.configureAgent(conf(200, "changed"));
        // A changed value leads to exactly one updateCustomParams call.
        assertEquals(List.of("params"), agent.events);
        assertEquals("changed", agent.getCustomParams().get(0).getValue());

        // An unknown agent id gives null rather than an exception.
        assertNull(manager.configureAgent(conf(999, "x")));
    }

    @Test
    void aRefusedWatchListRestoresTheParameters() {
        TestAgent agent = (TestAgent) manager.getAgent(200);
        List<CustomParameter> before = agent.getCustomParams();
        ConfigurableAgent conf = conf(200, "changed");
        conf.setWatchLists(new ArrayList<>(List.of(
                JAXB.unmarshal(new StringReader("<wl><id>5</id><name>unknown</name></wl>"), WatchListDto.class))));

        // Watch list 5 named "unknown" makes configureAgent throw IllegalArgumentException, even
        // though the conf also changes the secret.
        assertThrows(IllegalArgumentException.class, () -> manager.configureAgent(conf));
        // The identical list instance is back on the agent, not a copy of it; TestAgent replaces
        // the list on update, which makes this identity check meaningful.
        assertSame(before, agent.getCustomParams());
        assertNotNull(agent.getCustomParams().get(0).getValue());
    }

    private static ConfigurableAgent conf(int id, String secret) {
        // The XML has no name element, so getName starts as null; the assert below guards this so
        // the name-filling check stays meaningful.
        ConfigurableAgent conf = JAXB.unmarshal(new StringReader(
                "<agent><id>" + id + "</id><customParam><id>1</id><value>" + secret + "</value></customParam></agent>"),
                ConfigurableAgent.class);
        assertNull(conf.getName());
        return conf;
    }
}
