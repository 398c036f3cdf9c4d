/*
 * Maps several text spellings onto three indicator kinds.
 */
package com.lanvovel.updater.agent.stix;

public enum IndicatorType {

    IPV4,

    IPV6,

    DOMAIN;

    /**
     * Matching is case-sensitive; any unlisted name returns null, and a null name throws
     * NullPointerException from the switch.
     */
    public static IndicatorType getType(String name) {
        switch (name) {
            case "IPv4":
            case "ipv4-addr":
                return IndicatorType.IPV4;
            case "IPv6":
            case "ipv6-addr":
                return IndicatorType.IPV6;
            case "domain":
            case "domain-name":
            case "hostname":
                return IndicatorType.DOMAIN;
            default:
                return null;
        }
    }

}
