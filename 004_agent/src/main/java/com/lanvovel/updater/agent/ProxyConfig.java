/*
 * Immutable holder for one proxy setting: host, port, non-proxy host pattern and optional
 * credentials.
 */
package com.lanvovel.updater.agent;

class ProxyConfig {

    public static final int DEFAULT_PROXY_PORT = 8080;

    /**
     * Pipe-separated host patterns that bypass the proxy: localhost, 127.* and the IPv6 loopback.
     */
    public static final String DEFAULT_NON_PROXY_HOSTS = "localhost|127.*|[::1]";

    private final String host;

    private final int port;

    private final String nonProxyHosts;

    private final String username;

    private final char[] password;

    /**
     * Represents "no proxy": a null host with the default port and non-proxy pattern, and no
     * credentials.
     */
    ProxyConfig() {
        this(null, DEFAULT_PROXY_PORT, DEFAULT_NON_PROXY_HOSTS, null, null);
    }

    ProxyConfig(String host, int port, String nonProxyHosts, String username,
            char[] password) {
        super();
        this.host = host;
        this.port = port;
        this.nonProxyHosts = nonProxyHosts;
        this.username = username;
        this.password = password;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getNonProxyHosts() {
        return nonProxyHosts;
    }

    String getUsername() {
        return username;
    }

    char[] getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Shows only whether a username is set, so neither the username nor the password appears
        // in log output.
        return "host='" + host + '\'' + ", port=" + port + ", nonProxyHosts='" + nonProxyHosts
                + '\'' + ", authenticated=" + (username != null);
    }

}
