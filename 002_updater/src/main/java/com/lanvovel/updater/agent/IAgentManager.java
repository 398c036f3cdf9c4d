/*
 * Declares lookup of agents and their hierarchies by numeric id, configuring an agent from a
 * ConfigurableAgent, and refresh.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;

import java.util.Collection;

public interface IAgentManager {

  Collection<IAgent> getAllAgents();

  IAgent getAgent(int id);

  IAgent configureAgent(ConfigurableAgent conf);

  AgentHierarchy getAgentHierarchy(int id);

  void refresh();

}
