/*
 * What NfiClient needs to reach a controller: its URI and credentials, form field names, key and
 * trust stores, REST paths relative to the URI, and whether request logging is on.
 */
package com.lanvovel.client.config;

import java.net.URI;

/**
 * How a client reaches and logs in to a controller.
 */
public interface IClientConfig {

    URI getControllerUri();

    String getUserName();

    String getPassword();

    boolean isLoginRequired();

    X509Configuration getX509Config();

    X509Configuration getX509TrustConfig();

    String getAboutPath();

    int getRestApiVersion();

    String getLoginPath();

    String getLogoutPath();

    String getLoginPage();

    String getUserNameParam();

    String getPasswordParam();

    boolean isEnableClientLogging();
}
