/*
 * Settings contract for the updater: connection settings from IClientConfig plus its UID, REST
 * paths, subscribe URL, buffer and timing values, and build data.
 */
package com.lanvovel.updater.config;

import com.lanvovel.client.config.IClientConfig;
import com.lanvovel.client.config.X509Configuration;

public interface IConfiguration extends IClientConfig {

    /**
     * Default user name, used by Configuration when none is given.
     */
    String UPDATER_USER = "updater";

    UpdaterPaths getPaths();

    String getUid();

    X509Configuration getCustomCacerts();

    String getUpdaterPostPath();

    String getUpdaterGetPath();

    String getWatchListPath(int agentId);

    String getDataSetOpsPath(int agentId);

    String getAgentConfigDataRecordsPath(int agentId, long dataSetId);

    String getPostStatePath(int moduleId);

    String getServerConfigPath();

    String getServerStatusPath();

    String getSnmpCredentialsPath();

    String getUpdaterSubscribeUrl();

    String getUpdaterTargetsPath();

    int getMaxTargetsBufferSize();

    String getKeepAlivePath();

    /**
     * Milliseconds in Configuration, which doubles it for the heartbeat interval.
     */
    long getKeepAliveInterval();

    long getHeartbeatIntervalNanos();

    String getMessagesPath();

    String getTaskResponsePath();

    String getLogPath(long taskId);

    String getBuildNumber();

    String getBuildDate();

    String getMinControllerVersion();
}
