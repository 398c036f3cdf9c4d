package com.lanvovel.updater.agent.stix;

/**
 * One threat indicator read from an OTX pulse or a STIX pattern: an IPv4 or IPv6 address (or CIDR),
 * or a domain name, with the role the source gave it.
 */
public class Indicator {

    private IndicatorType type;

    private String value;

    private String role;

    public Indicator() {
    }

    public Indicator(IndicatorType type, String value, String role) {
        this.type = type;
        this.value = value;
        this.role = role;
    }

    public IndicatorType getType() {
        return type;
    }

    public void setType(IndicatorType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public String toString() {
        return type + ":" + value + (role != null ? " (" + role + ")" : "");
    }
}
