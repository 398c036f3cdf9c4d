/*
 * Classifies address text into two families, each carrying its own empty-address text.
 */
package com.lanvovel.updater.agent.vcenter.entity;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.regex.Pattern;

public enum AddressType {
    IPV4("0.0.0.0"), IPV6("::");

    private final static Pattern ipv4Pattern = InetAddressUtils.getIpAddressPattern();
    private final String emptyValue;

    AddressType(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    public String getEmptyValue() {
        return emptyValue;
    }

    /**
     * The pattern match is checked first, and any colon means IPV6 only when it fails. Null input,
     * or text that neither matches nor contains a colon, yields null.
     */
    public static AddressType getType(String ip) {
        if (ip != null) {
            if (ipv4Pattern.matcher(ip).matches()) {
                return IPV4;
            } else if (ip.indexOf(':') != -1) {
                return IPV6;
            }
        }
        return null;
    }

}
