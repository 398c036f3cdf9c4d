/*
 * Identity provider for syslog input, holding a port, an optional host name, compiled logon and
 * logoff patterns and a timeout. It is created through SyslogIdpBuilder, whose build call
 * validates the name, port and timeout. The protected constructor then compiles the patterns and
 * converts seconds to milliseconds. Subclasses can reuse the constructor and override validate.
 */
package com.lanvovel.updater.agent.account.entity;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SyslogIdp implements IdentityProvider {
    private final String name;
    private final int port;
    private final String hostName;
    private final Pattern logon;
    private final Pattern logoff;
    private final long timeoutMillis;

    protected SyslogIdp(SyslogIdpBuilder builder) {
        name = builder.name;
        port =builder.port;
        hostName = builder.hostName;
        // An empty or null regexp yields a null pattern. An invalid one makes Pattern.compile
        // throw here, after validate has already passed.
        logon = builder.buildPattern(builder.logonRegexp);
        logoff = builder.buildPattern(builder.logoffRegexp);
        // Seconds times 1000, so 30 gives 30000. validate ensures the value is not negative.
        timeoutMillis = builder.timeoutSec * 1000;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getHostName() {
        return hostName;
    }

    public Pattern getLogon() {
        return logon;
    }

    public Pattern getLogoff() {
        return logoff;
    }

    @Override
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return "SyslogIdp{" +
                "name='" + name + '\'' +
                ", port=" + port +
                ", hostName=" + hostName +
                ", logonRegexp='" + logon + '\'' +
                ", logoffRegexp='" + logoff + '\'' +
                ", timeoutMillis=" + timeoutMillis +
                '}';
    }

    public static class SyslogIdpBuilder {
        private String name;
        private int port;
        private String hostName;
        private String logonRegexp;
        private String logoffRegexp;
        private long timeoutSec;

        public SyslogIdpBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public SyslogIdpBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        public SyslogIdpBuilder setHostName(String hostName) {
            // A blank host name is stored as null.
            this.hostName = StringUtils.trimToNull(hostName);
            return this;
        }

        public SyslogIdpBuilder setLogonRegexp(String logonRegexp) {
            this.logonRegexp = logonRegexp;
            return this;
        }

        public SyslogIdpBuilder setLogoffRegexp(String logoffRegexp) {
            this.logoffRegexp = logoffRegexp;
            return this;
        }

        public SyslogIdpBuilder setTimeoutSec(long timeoutSec) {
            this.timeoutSec = timeoutSec;
            return this;
        }

        /**
         * Package-private so the enclosing class's constructor can compile the stored regexps.
         */
        Pattern buildPattern(String regexp) {
            return StringUtils.isNotEmpty(regexp) ? Pattern.compile(regexp) : null;
        }

        public SyslogIdp build() {
            // Validation must run first because it also trims the name that the constructor
            // copies.
            validate();
            return new SyslogIdp(this);
        }

        protected void validate() {
            // The trimmed name replaces the raw one, and a null or whitespace-only name is
            // rejected. Port validity is left to InetAddressUtils, and a timeout of zero seconds
            // is accepted.
            name = StringUtils.trimToNull(name);
            if (name == null) {
                throw new IllegalArgumentException("IDP name is empty");
            }
            if (!InetAddressUtils.isValidPort(port)) {
                throw new IllegalArgumentException("Invalid port: " + port);
            }
            if (timeoutSec < 0) {
                throw new IllegalArgumentException("Invalid timeout seconds: " + timeoutSec);
            }
        }
    }
}
