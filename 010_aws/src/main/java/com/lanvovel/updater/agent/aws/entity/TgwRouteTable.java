/*
 * One transit gateway route table: its id, the owning gateway's id, and separate IPv4 and IPv6
 * route lists. The lists are stored as passed, not copied, so later changes by the caller show
 * through.
 */
package com.lanvovel.updater.agent.aws.entity;

import java.util.List;

public class TgwRouteTable {
    private final String id;
    private final String tgwId;
    private final List<AwsRoute> routes;
    private final List<AwsRoute6> routes6;

    public TgwRouteTable(String id, String tgwId, List<AwsRoute> routes, List<AwsRoute6> routes6) {
        this.id = id;
        this.tgwId = tgwId;
        this.routes = routes;
        this.routes6 = routes6;
    }

    public String getId() {
        return id;
    }

    public String getTgwId() {
        return tgwId;
    }

    public List<AwsRoute> getRoutes() {
        return routes;
    }

    public List<AwsRoute6> getRoutes6() {
        return routes6;
    }
}
