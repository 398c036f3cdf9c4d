/*
 * Agent that exposes five proxy settings as custom parameters and applies them to the whole JVM.
 * getCustomParams reports the current ProxyConfig, and updateCustomParams parses, validates and
 * replaces it before calling configureProxy. configureProxy sets or clears proxy system
 * properties, the default Authenticator and the default ProxySelector. While a proxy is set, the
 * installed selector wrapper delegates selection to the selector captured at class load and
 * reports failed proxy connections. Both parameter methods are synchronized and share proxyConfig.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.IOException;
import java.io.Writer;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdaterConfigurationAgent implements IAgent {

    private static final Log log = LogFactory.getLog(UpdaterConfigurationAgent.class);

    /**
     * The parameter ids run 1 to 5. Both getCustomParams and the switch in updateCustomParams use
     * them, so they must stay distinct.
     */
    private static final int PROXY_HOST_PARAM_ID = 1;

    private static final int PROXY_PORT_PARAM_ID = PROXY_HOST_PARAM_ID + 1;

    private static final int NON_PROXY_HOSTS_PARAM_ID = PROXY_PORT_PARAM_ID + 1;

    private static final int PROXY_USERNAME_PARAM_ID = NON_PROXY_HOSTS_PARAM_ID + 1;

    private static final int PROXY_PASSWORD_PARAM_ID = PROXY_USERNAME_PARAM_ID + 1;

    /**
     * Captured once at class initialization, before any wrapper is installed. Restoring it when
     * the proxy is cleared, and delegating to it from the wrapper, therefore never loops back into
     * a wrapper.
     */
    private static final ProxySelector defaultProxySelector = ProxySelector.getDefault();

    /**
     * Starts in the no-proxy state and is replaced as a whole on each successful update, never
     * modified in place.
     */
    private ProxyConfig proxyConfig = new ProxyConfig();

    /**
     * Used only by the wrapper's connectFailed to report failures outside the API path.
     */
    private ILogService logService;

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public String getName() {
        return "External Data Feeder Configuration";
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public int getWatchListId() {
        return 0;
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 * * * * *";
    }

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
    }

    /**
     * Builds a new list on every call from the current config. The last constructor argument
     * matches the ProxyConfig defaults for port and non-proxy hosts.
     */
    @Override
    public synchronized List<CustomParameter> getCustomParams() {
        CustomParameter proxyHostParam = new CustomParameter(PROXY_HOST_PARAM_ID, "Proxy host",
                new TmplStringFieldTypeDto(), "");
        proxyHostParam.setValue(proxyConfig.getHost());

        // Limited to 1..65535, the range of a TCP port.
        CustomParameter proxyPortParam = new CustomParameter(PROXY_PORT_PARAM_ID, "Proxy port",
                new TmplNumberFieldTypeDto("uint16", 1L, 65535L),
                String.valueOf(ProxyConfig.DEFAULT_PROXY_PORT));
        proxyPortParam.setValue(String.valueOf(proxyConfig.getPort()));

        CustomParameter notProxyHostsParam = new CustomParameter(NON_PROXY_HOSTS_PARAM_ID,
                "No proxy for", new TmplStringFieldTypeDto(), ProxyConfig.DEFAULT_NON_PROXY_HOSTS);
        notProxyHostsParam.setValue(proxyConfig.getNonProxyHosts());

        CustomParameter proxyUsernameParam = new CustomParameter(PROXY_USERNAME_PARAM_ID,
                "Proxy username", new TmplStringFieldTypeDto(), "");
        proxyUsernameParam.setValue(proxyConfig.getUsername());

        CustomParameter proxyPasswordParam = new CustomParameter(PROXY_PASSWORD_PARAM_ID,
                "Proxy password", new TmplPasswordFieldTypeDto(), "");
        // With no stored password the parameter keeps its constructed value instead of receiving a
        // null-backed string.
        if (proxyConfig.getPassword() != null) {
            proxyPasswordParam.setValue(new String(proxyConfig.getPassword()));
        }

        return Arrays.asList(proxyHostParam, proxyPortParam, notProxyHostsParam, proxyUsernameParam,
                proxyPasswordParam);
    }

    /**
     * Everything is parsed into locals and validated before proxyConfig is replaced. Any
     * exception, including a NumberFormatException from the port, therefore leaves the previous
     * config and JVM settings untouched. A parameter left out of the list falls back to its
     * default rather than keeping its old value. A null or empty list changes nothing.
     */
    @Override
    public synchronized void updateCustomParams(List<CustomParameter> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        String proxyHost = null;
        int proxyPort = ProxyConfig.DEFAULT_PROXY_PORT;
        // Like the port, stays the default when the parameter is missing or empty.
        String nonProxyHosts = ProxyConfig.DEFAULT_NON_PROXY_HOSTS;
        String username = null;
        String password = null;
        for (CustomParameter p : params) {
            // Empty strings become null, so a blank field counts as unset.
            String value = StringUtils.defaultIfEmpty(p.getValue(), null);
            switch (p.getId()) {
                case PROXY_HOST_PARAM_ID:
                    proxyHost = value;
                    if (value != null) {
                        try {
                            // Resolves the name only to validate it. The update waits on DNS and
                            // fails when the name cannot be resolved.
                            InetAddress.getByName(proxyHost);
                        } catch (UnknownHostException e) {
                            if (proxyHost.startsWith("http:") || proxyHost.startsWith("https:")
                                    || proxyHost.startsWith("ftp:")) {
                                throw new IllegalArgumentException(
                                        "Invalid proxy host format, expected host without schema and port");
                            }
                            throw new IllegalArgumentException("Unknown host "
                                    + (e.getMessage() != null ? e.getMessage() : proxyHost));
                        }
                    }
                    break;
                case PROXY_PORT_PARAM_ID:
                    if (value != null) {
                        // For example, "3128" yields 3128. A value rejected by isValidPort throws
                        // here.
                        proxyPort = Integer.parseInt(value);
                        if (!InetAddressUtils.isValidPort(proxyPort)) {
                            throw new IllegalArgumentException("Invalid port: " + proxyPort);
                        }
                    }
                    break;
                case NON_PROXY_HOSTS_PARAM_ID:
                    nonProxyHosts = value != null ? value : ProxyConfig.DEFAULT_NON_PROXY_HOSTS;
                    break;
                case PROXY_USERNAME_PARAM_ID:
                    username = value;
                    break;
                case PROXY_PASSWORD_PARAM_ID:
                    password = value;
                    break;
                default:
                    // Unknown ids are only logged, not rejected. If an id appears twice, the later
                    // value wins because each case overwrites its local.
                    log.warn("Unexpected custom parameter: " + p.getId());
                    break;
            }

        }
        // A username without a password is refused. A password without a username is accepted but
        // never used, because the authenticator is installed only when a username is set.
        if (username != null && password == null) {
            throw new IllegalArgumentException(
                    "Proxy password is a required field if proxy username is defined");
        }
        proxyConfig = new ProxyConfig(proxyHost, proxyPort, nonProxyHosts, username,
                password != null ? password.toCharArray() : null);
        configureProxy();
    }

    /**
     * These settings are process-wide, so they affect every connection in the JVM, not only this
     * agent's.
     */
    private void configureProxy() {
        ProxySelector.getDefault();
        if (proxyConfig.getHost() != null) {
            log.debug("Proxy: " + proxyConfig);
            System.setProperty("proxyHost", proxyConfig.getHost());
            System.setProperty("proxyPort", String.valueOf(proxyConfig.getPort()));

            // One pattern is applied to FTP, HTTP and SOCKS alike.
            System.setProperty("ftp.nonProxyHosts", proxyConfig.getNonProxyHosts());
            System.setProperty("http.nonProxyHosts", proxyConfig.getNonProxyHosts());
            System.setProperty("socksNonProxyHosts", proxyConfig.getNonProxyHosts());

            if (proxyConfig.getUsername() != null) {
                // Each update installs a new authenticator bound to the new config snapshot, or
                // removes it, so earlier credentials are not reused.
                Authenticator.setDefault(new ProxyAuthenticator(proxyConfig));
            } else {
                Authenticator.setDefault(null);
            }

            ProxySelector.setDefault(new DefaultProxySelectorWrapper());
        } else {
            log.debug("No proxy");
            System.clearProperty("proxyHost");
            System.clearProperty("proxyPort");
            System.clearProperty("ftp.nonProxyHosts");
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("socksNonProxyHosts");

            Authenticator.setDefault(null);
            // Restores the selector captured before any wrapper was installed.
            ProxySelector.setDefault(UpdaterConfigurationAgent.defaultProxySelector);
        }
    }

    @Override
    public List<WatchListDto> getListParams() {
        // The agent has no watch lists and returns null rather than an empty list.
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
    }

    @Override
    public void readWatchList(Writer out) {
        // Always throws, because this configuration agent has no watch-list data to write.
        throw new NfiException("Configuration agent");
    }

    /**
     * Wraps the default proxy selector and reports proxy connection failures.
     */
    @SuppressWarnings("synthetic-access")
    private class DefaultProxySelectorWrapper extends ProxySelector {

        @Override
        public List<Proxy> select(URI uri) {
            // Proxy choice stays with the original selector; the wrapper only adds failure
            // reporting.
            return defaultProxySelector.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Maps the failure to a status-like code: UnknownHostException gives 404 plus an
            // "Unknown host" prefix, any other SocketException gives 503, and everything else
            // gives 500.
            int code;
            String msg = ioe.getMessage();
            if (StringUtils.isEmpty(msg)) {
                // Falls back to toString so the reported text is never empty.
                msg = ioe.toString();
            }
            if (ioe instanceof UnknownHostException) {
                msg = "Unknown host " + msg;
                code = 404;
            } else if (ioe instanceof SocketException) {
                code = 503;
            } else {
                code = 500;
            }
            log.debug("Poxy connection failed: " + uri.getPath());
            // getPath can be null, for example for an opaque URI, so it is checked before
            // contains.
            if (uri.getPath() != null && uri.getPath().contains("/nfirapi/")) {
                // Failures on NFO API endpoints go to the local log only.
                log.error(
                        "Can't connect to NFO using proxy, please reconfigure proxy server or add NFO address into 'No proxy for' property.");
            } else {
                // Reports the socket address and message as arguments to the
                // "updater.cfg.proxy.failed" key. This needs setLogService to have been called.
                logService.warn(code, "updater.cfg.proxy.failed", new Object[]{sa.toString(), msg});
            }
            // Passes the failure on so the original selector's own handling still runs.
            defaultProxySelector.connectFailed(uri, sa, ioe);
        }
    }

}
