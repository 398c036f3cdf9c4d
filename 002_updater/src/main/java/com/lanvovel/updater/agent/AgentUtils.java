/*
 * Copies an agent's identity, module, watch-list and parameter values into a new
 * ConfigurableAgent, filling its configurable settings from the agent's defaults.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;

public final class AgentUtils {

  private AgentUtils() {
  }

  public static ConfigurableAgent toConfigurableAgent(IAgent a) {
    ConfigurableAgent conf = new ConfigurableAgent();
    conf.setId(a.getId());
    conf.setParentId(a.getParentId());
    conf.setName(a.getName());
    conf.setModuleId(a.getModuleId());
    conf.setServiceInternalName(a.getServiceInternalName());
    conf.setWatchListId(a.getWatchListId());
    // Both the current and default schedules start from the agent's default cron expression, and
    // enabled starts from its enabled-by-default flag.
    conf.setCronExpr(a.getDefaultCronExpr());
    conf.setDefaultCronExpr(a.getDefaultCronExpr());
    conf.setCustomParams(a.getCustomParams());
    conf.setWatchLists(a.getListParams());
    conf.setEnabled(a.isEnabledByDefault());
    return conf;
  }
}
