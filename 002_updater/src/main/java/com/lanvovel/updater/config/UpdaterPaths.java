/*
 * Builds the updater's REST paths from format templates in a Properties set, filling in a
 * controller UID. Templates that need only the UID are formatted once in the constructor; those
 * that also need an agent, data set, module or task id are kept raw and formatted on each getter
 * call. withUid produces a new instance over the same properties with a different UID and leaves
 * this one unchanged.
 */
package com.lanvovel.updater.config;

import java.util.Properties;

/**
 * Updater paths with controller UID support.
 */
public class UpdaterPaths {

    /**
     * Kept so withUid can rebuild every path for another UID.
     */
    private final Properties props;
    private final String uid;
    private final String updaterPostPath;
    private final String updaterGetPath;
    private final String watchListPath;
    private final String dataSetOpsPath;
    private final String dataRecordsConfigPath;
    private final String postStatePath;
    private final String serverConfigPath;
    private final String serverStatusPath;
    private final String snmpCredentialsPath;
    private final String subscribePath;
    private final String updaterTargetsPath;
    private final String keepAlivePath;
    private final String messagesPath;
    private final String taskResponsePath;
    private final String logPath;

    /**
     * String.format throws NullPointerException on a null template, so a missing property for any
     * key formatted here fails construction; a missing raw key fails only when its getter formats
     * it, and plain getters just return null.
     */
    UpdaterPaths(Properties props, String uid) {
        this.props = props;
        this.uid = uid;
        this.updaterPostPath = props.getProperty("connection.updater.post");
        // Example: a template of /updater/%s with UID u1 becomes /updater/u1, while the post path
        // above is stored unformatted.
        this.updaterGetPath = String.format(props.getProperty("connection.updater.get"), uid);
        this.watchListPath = props.getProperty("connection.watchList.path");
        this.dataSetOpsPath = props.getProperty("connection.watchlist.operations");
        this.dataRecordsConfigPath = props.getProperty("connection.config.dataRecords.path");
        this.postStatePath = props.getProperty("connection.modules.states.path");
        this.serverConfigPath = props.getProperty("connection.server.config.path");
        this.serverStatusPath = props.getProperty("connection.server.status.path");
        this.snmpCredentialsPath = String.format(props.getProperty("connection.snmp.credentials.path"), uid);
        this.subscribePath = String.format(props.getProperty("connection.updater.subscribe"), uid);
        this.updaterTargetsPath = String.format(props.getProperty("connection.updater.targets.path"), uid);
        this.keepAlivePath = String.format(props.getProperty("connection.updater.keepAlive.path"), uid);
        this.messagesPath = String.format(props.getProperty("connection.updater.messages.path"), uid);
        this.taskResponsePath = String.format(props.getProperty("connection.updater.task.response.path"), uid);
        // Stored raw; getLogPath fills it with the UID and a task id at call time.
        this.logPath = props.getProperty("connection.updater.logs");
    }

    UpdaterPaths withUid(String uid) {
        // Shares the same Properties instance; the receiver keeps its old UID.
        return new UpdaterPaths(props, uid);
    }

    public String getUid() {
        return uid;
    }

    public String getUpdaterPostPath() {
        return updaterPostPath;
    }

    public String getUpdaterGetPath() {
        return updaterGetPath;
    }

    public String getWatchListPath(int agentId) {
        // Arguments are passed as UID then agent id, so the template's specifiers must take them
        // in that order.
        return String.format(watchListPath, uid, agentId);
    }

    public String getDataSetOpsPath(int agentId) {
        return String.format(dataSetOpsPath, uid, agentId);
    }

    public String getAgentConfigDataRecordsPath(int agentId, long dataSetId) {
        // The template receives the UID, agent id and data set id, in that order.
        return String.format(dataRecordsConfigPath, uid, agentId, dataSetId);
    }

    public String getPostStatePath(int moduleId) {
        // Only the module id is supplied here; this path takes no UID.
        return String.format(postStatePath, moduleId);
    }

    public String getServerConfigPath() {
        return serverConfigPath;
    }

    public String getServerStatusPath() {
        return serverStatusPath;
    }

    public String getSnmpCredentialsPath() {
        return snmpCredentialsPath;
    }

    public String getSubscribePath() {
        return subscribePath;
    }

    public String getUpdaterTargetsPath() {
        return updaterTargetsPath;
    }

    public String getKeepAlivePath() {
        return keepAlivePath;
    }

    public String getMessagesPath() {
        return messagesPath;
    }

    public String getTaskResponsePath() {
        return taskResponsePath;
    }

    public String getLogPath(long taskId) {
        // Filled with the UID and then the task id.
        return String.format(logPath, uid, taskId);
    }
}
