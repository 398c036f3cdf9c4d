/*
 * Mutable bean of SNMP settings: a name, a version number, a community string and the v3 user
 * fields. Which fields matter depends on the version, and nothing here validates or cross-checks
 * them.
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * SNMP credentials of the controller (JSON), e.g.
 * {@code {"name":"lab","version":1,"community":"public"}} or {@code {"name":"v3user","version":3,
 * "userName":"admin","securityLevel":"authPriv","authProtocol":"SHA256","authPassword":"..",
 * "privProtocol":"AES128","privPassword":".."}}. The version is snmp4j's: 0 = v1, 1 = v2c, 3 = v3.
 */
public class SnmpCredentials {

    /** The USM security levels (ids as in SNMPv3). */
    public enum SecurityLevel {
        /**
         * getId() equals ordinal()+1 given this order; the lower-case names match the JSON
         * spellings such as "authPriv".
         */
        noAuthNoPriv(1), authNoPriv(2), authPriv(3);

        private final int id;

        SecurityLevel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private String name;
    /**
     * An absent version leaves the int default 0, which means v1 in the snmp4j numbering.
     */
    private int version;
    /**
     * Appears in the v1/v2c example; the fields from userName down appear in the v3 one.
     */
    private String community;
    private String userName;
    /**
     * Null when the JSON carries no securityLevel.
     */
    private SecurityLevel securityLevel;
    private String authProtocol;
    private String authPassword;
    private String privProtocol;
    private String privPassword;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(SecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    /** MD5, SHA, SHA224, SHA256, SHA384 or SHA512 */
    public String getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(String authProtocol) {
        this.authProtocol = authProtocol;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /** DES, 3DES, AES128 (or AES), AES192 or AES256 */
    public String getPrivProtocol() {
        return privProtocol;
    }

    public void setPrivProtocol(String privProtocol) {
        this.privProtocol = privProtocol;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }
}
