/*
 * Holds one route table: its id, the id of its VCN, its name, and separate IPv4 and IPv6 rule
 * lists. The lists are stored exactly as passed in and are not copied, so changes made through the
 * caller's references show up in the table.
 */
package com.lanvovel.updater.agent.oci.entity;

import java.util.List;

public final class VcnRouteTable {

    private final String id;
    private final String vcnId;
    private final String name;

    private final List<RouteRuleIPv4> rules4;
    private final List<RouteRuleIPv6> rules6;

    public VcnRouteTable(String id, String vcnId, String name,
                         List<RouteRuleIPv4> rules4, List<RouteRuleIPv6> rules6) {
        this.id = id;
        this.vcnId = vcnId;
        this.name = name;
        this.rules4 = rules4;
        this.rules6 = rules6;
    }

    public String getId() {
        return id;
    }

    public String getVcnId() {
        return vcnId;
    }

    public String getName() {
        return name;
    }

    public List<RouteRuleIPv4> getRules4() {
        return rules4;
    }

    public List<RouteRuleIPv6> getRules6() {
        return rules6;
    }
}
