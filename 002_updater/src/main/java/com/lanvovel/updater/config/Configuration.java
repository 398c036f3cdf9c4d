/*
 * Holds the updater's runtime settings: connection settings passed to ClientConfig, a UID checked
 * on construction, and values read once from the classpath resource updater.properties. The UID
 * and properties build UpdaterPaths, to which most path getters delegate. The subscribe URL,
 * targets buffer size, keep-alive and heartbeat intervals and build data are computed in the
 * constructor and then only returned. All fields are final, so an instance does not change after
 * construction.
 */
package com.lanvovel.updater.config;

import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.service.util.UpdaterUidUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class Configuration extends ClientConfig implements IConfiguration {

    private static final String PROPERTIES_RESOURCE = "updater.properties";

    private final X509Configuration customCacerts;

    private final UpdaterPaths paths;
    private final String subscribeUrl;
    private final int maxTargetsBufferSize;
    private final long keepAliveInterval;
    private final long heartbeatIntervalNanos;
    private final String buildNumber;
    private final String buildDate;
    private final String minControllerVersion;

    public Configuration(String uid, URI controllerUri,
                         String userName, String password, X509Configuration x509Config,
                         X509Configuration x509TrustConfig, X509Configuration customCacerts,
                         boolean enableClientLogging) throws IOException {
        super(controllerUri,
                StringUtils.isNotEmpty(userName) ? userName : UPDATER_USER,
                password, x509Config, x509TrustConfig, enableClientLogging);
        if (StringUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("Updater UID is not provided");
        }
        // UIDs longer than UpdaterUidUtils.maxPrimaryUidLength() are rejected here, before any
        // paths are built from them.
        if (uid.length() > UpdaterUidUtils.maxPrimaryUidLength()) {
            throw new IllegalArgumentException("Updater UID is longer than " + UpdaterUidUtils.maxPrimaryUidLength()
                    + " characters: " + uid);
        }
        this.customCacerts = customCacerts;
        Properties props = loadProperties();
        paths = new UpdaterPaths(props, uid);
        // Takes the base URI from ClientConfig, switches its scheme to wss and appends the
        // subscribe path.
        subscribeUrl = getUriBuilder().scheme("wss")
                .path(paths.getSubscribePath()).build()
                .toString();
        // parseInt and parseLong throw NumberFormatException when a key is absent, so both keys
        // must be in the resource.
        maxTargetsBufferSize = Integer.parseInt(props.getProperty("connection.updater.targets.max.buffer"));
        keepAliveInterval = Long.parseLong(props.getProperty("connection.updater.keepAlive.interval"));
        // Twice the keep-alive interval, read as milliseconds: a keep-alive of 30000 gives 60000
        // ms, which is 60,000,000,000 ns.
        heartbeatIntervalNanos = TimeUnit.MILLISECONDS.toNanos(
                keepAliveInterval * 2);
        // These three stay null when their keys are missing.
        buildNumber = props.getProperty("buildNumber");
        buildDate = props.getProperty("buildDate");
        minControllerVersion = props.getProperty("ctrl.minimum.version");
    }

    private Properties loadProperties() throws IOException {
        Properties prop = new Properties();
        ClassLoader cl;
        try {
            // The context class loader is preferred; if obtaining it throws, this class's loader
            // is used.
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable ex) {
            cl = getClass().getClassLoader();
        }
        // If the resource is not found, getResourceAsStream returns null and Properties.load
        // throws NullPointerException.
        try (InputStream in = cl.getResourceAsStream(PROPERTIES_RESOURCE)) {
            prop.load(in);
        }
        return prop;
    }

    @Override
    public UpdaterPaths getPaths() {
        return paths;
    }

    @Override
    public String getUid() {
        // Comes from UpdaterPaths, built from the validated constructor argument.
        return paths.getUid();
    }

    @Override
    public X509Configuration getCustomCacerts() {
        return customCacerts;
    }

    @Override
    public String getUpdaterPostPath() {
        return paths.getUpdaterPostPath();
    }

    @Override
    public String getUpdaterGetPath() {
        return paths.getUpdaterGetPath();
    }

    @Override
    public String getWatchListPath(int agentId) {
        return paths.getWatchListPath(agentId);
    }

    @Override
    public String getDataSetOpsPath(int agentId) {
        return paths.getDataSetOpsPath(agentId);
    }

    @Override
    public String getPostStatePath(int moduleId) {
        return paths.getPostStatePath(moduleId);
    }

    @Override
    public String getServerConfigPath() {
        return paths.getServerConfigPath();
    }

    @Override
    public String getServerStatusPath() {
        return paths.getServerStatusPath();
    }

    @Override
    public String getSnmpCredentialsPath() {
        return paths.getSnmpCredentialsPath();
    }

    @Override
    public String getAgentConfigDataRecordsPath(int agentId, long dataSetId) {
        return paths.getAgentConfigDataRecordsPath(agentId, dataSetId);
    }

    @Override
    public String getUpdaterSubscribeUrl() {
        return subscribeUrl;
    }

    @Override
    public String getUpdaterTargetsPath() {
        return paths.getUpdaterTargetsPath();
    }

    @Override
    public int getMaxTargetsBufferSize() {
        return maxTargetsBufferSize;
    }

    @Override
    public String getKeepAlivePath() {
        return paths.getKeepAlivePath();
    }

    @Override
    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }

    @Override
    public long getHeartbeatIntervalNanos() {
        return heartbeatIntervalNanos;
    }

    @Override
    public String getMessagesPath() {
        return paths.getMessagesPath();
    }

    @Override
    public String getTaskResponsePath() {
        return paths.getTaskResponsePath();
    }

    @Override
    public String getLogPath(long taskId) {
        return paths.getLogPath(taskId);
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getBuildDate() {
        return buildDate;
    }

    @Override
    public String getMinControllerVersion() {
        return minControllerVersion;
    }
}
