/*
 * Immutable settings holder behind IClientConfig: the URI, credentials, store configurations and
 * logging flag come from the constructor, while the REST paths, login page and form field names
 * are fixed values. NfiClient appends these paths to the controller URI and matches the login page
 * as a suffix of redirect locations.
 */
package com.lanvovel.client.config;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Client settings given at start, with the controller's fixed REST API version, session paths and
 * login form names.
 */
public class ClientConfig implements IClientConfig {

    public static final int REST_API_VERSION = 1;

    private final URI controllerUri;
    private final String userName;
    private final String password;
    private final X509Configuration x509Config;
    private final X509Configuration x509TrustConfig;
    private final boolean enableClientLogging;

    public ClientConfig(URI controllerUri, String userName, String password, X509Configuration x509Config,
            X509Configuration x509TrustConfig, boolean enableClientLogging) {
        // A null URI is rejected here, so getControllerUri never returns null.
        if (controllerUri == null) {
            throw new IllegalArgumentException("Controller URI is not provided");
        }
        this.controllerUri = controllerUri;
        this.userName = userName;
        this.password = password;
        this.x509Config = x509Config;
        this.x509TrustConfig = x509TrustConfig;
        this.enableClientLogging = enableClientLogging;
    }

    public UriBuilder getUriBuilder() {
        // Returns a new builder on each call, so callers can change it without touching the stored
        // URI.
        return UriBuilder.fromUri(controllerUri);
    }

    @Override
    public URI getControllerUri() {
        return controllerUri;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * A password means a form login; without one the client certificate authenticates.
     */
    @Override
    public boolean isLoginRequired() {
        // Null or an empty password gives false, and so does "" with a user name set.
        return StringUtils.isNotEmpty(password);
    }

    @Override
    public X509Configuration getX509Config() {
        return x509Config;
    }

    @Override
    public X509Configuration getX509TrustConfig() {
        return x509TrustConfig;
    }

    @Override
    public String getAboutPath() {
        return "about";
    }

    @Override
    public int getRestApiVersion() {
        return REST_API_VERSION;
    }

    @Override
    public String getLoginPath() {
        // A path relative to the controller URI; the form posts j_username and j_password to it.
        return "j_security_check";
    }

    @Override
    public String getLogoutPath() {
        return "logout";
    }

    @Override
    public String getLoginPage() {
        // Matched by NfiClient.isLoginRedirect against the end of a redirect's Location path.
        return "login.html";
    }

    @Override
    public String getUserNameParam() {
        return "j_username";
    }

    @Override
    public String getPasswordParam() {
        return "j_password";
    }

    @Override
    public boolean isEnableClientLogging() {
        return enableClientLogging;
    }
}
