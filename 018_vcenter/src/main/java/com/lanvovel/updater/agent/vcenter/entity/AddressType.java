/*
 * Maps each address family to its all-zero wildcard text, which DfwKey treats as a missing IP.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 *  Address type enum.
 */
public enum AddressType {
    IPV4("0.0.0.0"),
    IPV6("::");

    private final String emptyValue;

    AddressType(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    public String getEmptyValue() {
        return emptyValue;
    }
}
