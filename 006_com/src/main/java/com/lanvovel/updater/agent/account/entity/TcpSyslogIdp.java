/*
 * Immutable settings for a TCP syslog identity provider, adding an SSL flag and a client
 * certificate to what SyslogIdp already carries. Instances come only from the nested builder: its
 * setters return the builder for chaining, and build() calls validate() before the private
 * constructor copies the builder's values.
 */
package com.lanvovel.updater.agent.account.entity;

public class TcpSyslogIdp extends SyslogIdp {
    private final boolean ssl;
    private final String clientCertificate;

    /**
     * Reachable only through TlsSyslogIdpBuilder.build(), so every instance has passed the
     * builder's validate() call first.
     */
    private TcpSyslogIdp(TlsSyslogIdpBuilder builder) {
        super(builder);
        this.ssl = builder.ssl;
        this.clientCertificate = builder.clientCertificate;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    public String getClientCertificate() {
        return this.clientCertificate;
    }

    public String toString() {
        return "TcpSyslogIdp{" + super.toString() + ", ssl=" + this.ssl + ", clientCertificate='" + this.clientCertificate + "'}";
    }

    public static class TlsSyslogIdpBuilder extends SyslogIdp.SyslogIdpBuilder {
        private boolean ssl;
        private String clientCertificate;

        public TlsSyslogIdpBuilder() {
        }

        public TlsSyslogIdpBuilder setClientCertificate(String clientCertificate) {
            this.clientCertificate = clientCertificate;
            return this;
        }

        public TlsSyslogIdpBuilder setSsl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public TcpSyslogIdp build() {
            this.validate();
            return new TcpSyslogIdp(this);
        }
    }
}
