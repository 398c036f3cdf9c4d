/*
 * Validates and holds WinRM connection settings. The constructor rejects bad combinations before
 * any field is set, so an instance exists only with a valid port and with the credentials its
 * authentication mode needs. Null username and password become empty values, so those getters
 * never return null. Protocol and ticket cache path may be null.
 */
package com.lanvovel.updater.agent.account.wmi;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class WinrmCredentials {
    private final boolean ntlm;
    private final String username;
    private final char[] password;
    private final int port;
    private final String protocol;
    private final String kerberosTicketCache;

    public WinrmCredentials(boolean ntlm,
                            String username,
                            char[] password,
                            int port,
                            String protocol,
                            String kerberosTicketCache) {
        // NTLM always needs both username and password. Kerberos needs them only when no ticket
        // cache path is given, so a Kerberos instance with a cache path may hold an empty username
        // and password.
        if (ntlm) {
            if (StringUtils.isEmpty(username) || ArrayUtils.isEmpty(password)) {
                throw new IllegalArgumentException("WinRM username and password are required for NTLM authentication");
            }
        } else if (StringUtils.isEmpty(kerberosTicketCache) && (StringUtils.isEmpty(username) || ArrayUtils.isEmpty(password))) {
            throw new IllegalArgumentException("WinRM username and password are required for Kerberos authentication without ticket cache path");
        }

        if (!InetAddressUtils.isValidPort(port)) {
            throw new IllegalArgumentException("WinRM invalid port: " + port);
        }

        this.ntlm = ntlm;
        // Replaces null here, after validation, so a Kerberos instance built from a ticket cache
        // alone still hands non-null values to callers.
        this.username = username != null ? username : "";
        this.password = password != null ? password : new char[0];
        this.port = port;
        this.protocol = protocol;
        this.kerberosTicketCache = kerberosTicketCache;
    }

    public boolean isNtlm() {
        return ntlm;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getKerberosTicketCache() {
        return kerberosTicketCache;
    }
}
