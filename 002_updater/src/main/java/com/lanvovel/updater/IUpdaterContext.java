/*
 * Declares the updater's lifecycle (init with the startup arguments, refresh, start and stop) and
 * lookups of its services.
 */
package com.lanvovel.updater;

import com.lanvovel.updater.agent.IAgentManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.IUpdaterService;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.scheduling.IAgentScheduler;

public interface IUpdaterContext {

  void init(String... args);

  void refresh();

  void start();

  void stop();

  /**
   * In UpdaterContext these getters fetch beans from the context that refresh builds, so they need
   * refresh to have run first.
   */
  IConnectionService   getConnectionService();
  ILogService          getLogService();

  IConfiguration       getConfiguration();

  IAgentScheduler      getAgentScheduler();
  IAgentManager        getAgentManager();

  IUpdaterService      getUpdaterService();
  TargetsContext       getTargetsContext();
  ITargetUpdateService getTargetUpdateService();
  IUpdaterRegistrar    getUpdaterRegistrar();

}
