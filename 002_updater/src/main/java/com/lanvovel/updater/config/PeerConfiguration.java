/*
 * Adapts a controller configuration into one that points the updater at a single peer: the peer's
 * URI and token replace the controller address and credentials, a per-peer truststore is derived
 * from the controller's trust settings, and the URL paths are rebuilt under a UID derived from the
 * controller's UID. Path getters read from that rebuilt UpdaterPaths, while timing, build, login
 * and logging settings pass through to the wrapped configuration unchanged. All values are
 * computed in the constructor, and every field is final.
 */
package com.lanvovel.updater.config;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.ssl.PeerTruststores;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.util.UpdaterUidUtils;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * EDFN peer configuration.
 */
public class PeerConfiguration implements IConfiguration {

    /**
     * Wrapped controller configuration; the source of every setting that is not tied to the peer.
     */
    private final IConfiguration config;
    private final String peerUuid;
    private final URI uri;
    private final String token;
    private final X509Configuration trustConfig;
    private final UpdaterPaths paths;

    public PeerConfiguration(IConfiguration config, UpdaterTargetPeer peer) {
        // Checks run in this order, so a missing controller configuration is reported before the
        // peer's URI, and the URI before its token; an empty string counts as missing, just like
        // null.
        if (config == null) {
            throw new IllegalArgumentException("Controller configuration is not provided");
        }

        if (StringUtils.isEmpty(peer.getUri())) {
            throw new IllegalArgumentException("NFO peer URI is not provided: " + peer.getPeerUuid());
        }

        if (StringUtils.isEmpty(peer.getToken())) {
            throw new IllegalArgumentException("NFO peer access token is not provided: " + peer.getPeerUuid());
        }

        this.config = config;
        this.peerUuid = peer.getPeerUuid();
        // URI.create throws IllegalArgumentException when the stored string is not a valid URI, so
        // a malformed peer address also fails construction.
        this.uri = URI.create(peer.getUri());
        this.token = peer.getToken();
        // The truststore is resolved from the controller's trust config, the peers directory that
        // peersDir derives from it, and this peer's UUID.
        this.trustConfig = PeerTruststores.forPeer(config.getX509TrustConfig(),
            peersDir(config), peerUuid);
        // Rebuilds the path set with the derived shared UID, so every UID-bearing path and getUid
        // reflect that UID rather than the controller's own.
        this.paths = config.getPaths().withUid(UpdaterUidUtils.sharedUid(config.getUid()));
    }

    /**
     * Determine the pinned peers truststore directory from the controller truststore config.
     *
     * @return pinned peers directory path.
     */
    public static String peersDir(IConfiguration config) {
        X509Configuration trustConf = config.getX509TrustConfig();
        String parent = trustConf != null ? new File(trustConf.getKeystoreFile()).getParent() : null;
        // Example: a keystore file of /opt/u/trust.jks gives /opt/u/peers; with no trust config,
        // or a bare file name whose File has no parent, the result is the relative name peers.
        return (parent != null ? parent + "/" : "") + "peers";
    }

    public String getPeerUuid() {
        return peerUuid;
    }

    @Override
    public URI getControllerUri() {
        return uri;
    }

    public String getUserName() {
        // Login always uses the fixed user name updater with the peer token as password, and
        // isLoginRequired below always reports true.
        return "updater";
    }

    public String getPassword() {
        return token;
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }

    public X509Configuration getX509Config() {
        return null;
    }

    @Override
    public String getUpdaterSubscribeUrl() {
        // Subscribing is not supported for a peer, so callers must not request this URL from a
        // peer configuration.
        throw new UnsupportedOperationException("EDFN doesn't subscribe to the peer " + peerUuid);
    }

    @Override
    public UpdaterPaths getPaths() {
        return paths;
    }

    @Override
    public String getUid() {
        // Returns the derived shared UID held by paths, not the wrapped configuration's UID.
        return paths.getUid();
    }

    @Override
    public X509Configuration getCustomCacerts() {
        return config.getCustomCacerts();
    }

    @Override
    public X509Configuration getX509TrustConfig() {
        return trustConfig;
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
    public String getAgentConfigDataRecordsPath(int agentId, long dataSetId) {
        return paths.getAgentConfigDataRecordsPath(agentId, dataSetId);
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
    public String getUpdaterTargetsPath() {
        return paths.getUpdaterTargetsPath();
    }

    @Override
    public int getMaxTargetsBufferSize() {
        return config.getMaxTargetsBufferSize();
    }

    @Override
    public String getKeepAlivePath() {
        return paths.getKeepAlivePath();
    }

    @Override
    public long getKeepAliveInterval() {
        return config.getKeepAliveInterval();
    }

    @Override
    public long getHeartbeatIntervalNanos() {
        return config.getHeartbeatIntervalNanos();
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
        return config.getBuildNumber();
    }

    @Override
    public String getBuildDate() {
        return config.getBuildDate();
    }

    @Override
    public String getMinControllerVersion() {
        return config.getMinControllerVersion();
    }

    @Override
    public String getAboutPath() {
        // The about and login paths come from the wrapped configuration rather than from paths, so
        // they do not change with the derived UID.
        return config.getAboutPath();
    }

    @Override
    public int getRestApiVersion() {
        return config.getRestApiVersion();
    }

    @Override
    public String getLoginPath() {
        return config.getLoginPath();
    }

    @Override
    public String getLogoutPath() {
        return config.getLogoutPath();
    }

    @Override
    public String getLoginPage() {
        return config.getLoginPage();
    }

    @Override
    public String getUserNameParam() {
        return config.getUserNameParam();
    }

    @Override
    public String getPasswordParam() {
        return config.getPasswordParam();
    }

    @Override
    public boolean isEnableClientLogging() {
        return config.isEnableClientLogging();
    }

    @Override
    public String toString() {
        // The access token is not included in this text.
        return "PeerConfiguration{"
            + "peerUuid='" + peerUuid + '\''
            + ", uri=" + uri
            + ", uid='" + paths.getUid() + '\''
            + '}';
    }
}
