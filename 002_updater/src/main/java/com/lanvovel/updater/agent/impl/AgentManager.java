/*
 * Finds agent implementations through ServiceLoader on first use, gives each one the shared log
 * and controller services, and keys them by id. It then builds a one-level parent/child hierarchy
 * from their parent ids. Every public method is synchronized and goes through loadAgents, so
 * agents and agentHierarchyMap are always built together under the same lock. refresh drops the
 * loaded agents so that the next call runs discovery again. configureAgent applies custom
 * parameters and then watch lists, and puts the old custom parameters back if the watch-list step
 * throws.
 */
package com.lanvovel.updater.agent.impl;

import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.AgentNotFoundException;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentHierarchy;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.IAgentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentManager implements IAgentManager {

    private static final Log log = LogFactory.getLog(AgentManager.class);

    private final ILogService logService;
    private final IControllerService ctrlService;
    /**
     * Null before the first load and after refresh. LinkedHashMap keeps ServiceLoader discovery
     * order, and a later agent with a duplicate id replaces the earlier one. getAllAgents returns
     * a live view of this map's values.
     */
    protected Map<Integer, IAgent> agents;
    /**
     * Holds one entry for each agent whose parent id is null; child ids have no entry here.
     */
    protected Map<Integer, AgentHierarchy> agentHierarchyMap;

    public AgentManager(ILogService logService, IControllerService ctrlService) {
        this.logService = logService;
        this.ctrlService = ctrlService;
    }

    @Override
    public synchronized Collection<IAgent> getAllAgents() {
        loadAgents();
        return agents.values();
    }

    /**
     * Callers already hold this object's monitor. The null check makes discovery and the hierarchy
     * build run once until refresh.
     */
    private void loadAgents() {
        if (agents == null) {
            agents = new LinkedHashMap<>();
            ServiceLoader<IAgent> agentsImpls = ServiceLoader.load(IAgent.class);
            for (IAgent a : agentsImpls) {
                log.info("Load \"" + a.getName() + "\" (" + a.getId() + ") agent");
                a.setLogService(logService);
                a.setControllerService(ctrlService);
                agents.put(a.getId(), a);
            }
            // Runs only after every agent is registered, because a child may be discovered before
            // its parent.
            buildAgentHierarchy();
        }
    }

    /**
     * Works in two passes: first it groups children by parent id, then each root removes its own
     * group, so groups left over are orphans. Example: root 1, agents 5 and 3 with parent 1, and 7
     * with parent 9 give hierarchy 1 -> [3, 5], and parent 9 is logged as missing with 1 child.
     */
    protected void buildAgentHierarchy() {
        agentHierarchyMap = new HashMap<>();
        Map<Integer, List<IAgent>> childrenMap = new HashMap<>();
        for (IAgent a : agents.values()) {
            if (a.getParentId() != null) {
                List<IAgent> children = childrenMap.computeIfAbsent(a.getParentId(), k -> new ArrayList<>());
                children.add(a);
            }
        }
        for (IAgent a : agents.values()) {
            if (a.getParentId() == null) {
                List<IAgent> children = childrenMap.remove(a.getId());
                if (children != null) {
                    // A parent is expected to have module id 0, no service name and watch list id
                    // 0. A violation is only logged, and the hierarchy is still built.
                    if (a.getModuleId() != 0 || a.getServiceInternalName() != null || a.getWatchListId() != 0) {
                        log.error(a.getId() + ": parent agent invalid module or watch list id");
                    }
                    children.sort(Comparator.comparingInt(IAgent::getId));
                }
                // A root without children gets a hierarchy whose children list is null.
                agentHierarchyMap.put(a.getId(), new AgentHierarchy(a, children));
                continue;
            }
            // A child that has children of its own is logged here. Its group also stays in
            // childrenMap, so it is reported again below as a missing parent.
            if (childrenMap.containsKey(a.getId())) {
                log.error("Invalid agent hierarchy: " + a.getId());
            }
        }
        if (childrenMap.size() > 0) {
            childrenMap.forEach((id, children) -> log
                    .error("Parent agent " + id + " not found for " + children.size() + " children agents"));
        }
    }

    @Override
    public synchronized IAgent getAgent(int agentId) {
        loadAgents();
        return agents.get(agentId);
    }

    @Override
    public synchronized IAgent configureAgent(ConfigurableAgent agent) {
        IAgent a = getAgent(agent.getId());
        if (a == null) {
            log.warn("Agent not found: " + agent.getId());
            return null;
        }
        if (StringUtils.isEmpty(agent.getName())) {
            agent.setName(a.getName());
        }
        List<CustomParameter> oldParams = a.getCustomParams();
        boolean customParamsChanged = CustomParamUtils.validateCustomParameters(oldParams, agent.getCustomParams(), null);
        if (customParamsChanged) {
            a.updateCustomParams(agent.getCustomParams());
            log.debug(a.getId() + " custom params updated");
        }
        try {
            // An empty or null watch-list collection leaves list params untouched.
            if (CollectionUtils.isNotEmpty(agent.getWatchLists())) {
                // Sorts the caller's list in place before comparing it with the agent's current
                // list params.
                agent.getWatchLists().sort(Comparator.comparingInt(WatchListDto::getId));
                boolean listParamsChanged = WatchListUtils.validateWatchLists(a.getListParams(), agent.getWatchLists(), null);
                if (listParamsChanged) {
                    a.updateListParams(agent.getWatchLists());
                    log.debug(a.getId() + " list params updated");
                }
            }
        } catch (Exception e) {
            // Rolls back custom params applied above, so a failed watch-list update doesn't leave
            // the agent half-configured. The original exception is still rethrown.
            if (customParamsChanged) {
                try {
                    a.updateCustomParams(oldParams);
                } catch (Exception e1) {
                    log.warn("Custom params restore failed", e1);
                }
            }
            throw e;
        }
        return a;
    }

    @Override
    public synchronized AgentHierarchy getAgentHierarchy(int agentId) {
        loadAgents();
        AgentHierarchy ah = agentHierarchyMap.get(agentId);
        if (ah == null) {
            throw new AgentNotFoundException("Agent hierarchy not found: " + agentId);
        }
        return ah;
    }

    @Override
    public synchronized void refresh() {
        agents = null;
    }
}
