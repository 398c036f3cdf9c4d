/*
 * Supplies proxy credentials from a ProxyConfig to JDK networking, answering only proxy
 * authentication requests whose host and port match the configured proxy.
 */
package com.lanvovel.updater.agent;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {

    private final ProxyConfig config;

    ProxyAuthenticator(ProxyConfig config) {
        this.config = config;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == Authenticator.RequestorType.PROXY) {
            // The host is compared ignoring case and the port must match exactly. Non-proxy
            // requests and any other proxy get null, so no credentials are offered to them.
            if (config.getHost().equalsIgnoreCase(getRequestingHost())
                    && config.getPort() == getRequestingPort()) {
                return new PasswordAuthentication(config.getUsername(),
                        config.getPassword());
            }
        }
        return null;
    }

}
