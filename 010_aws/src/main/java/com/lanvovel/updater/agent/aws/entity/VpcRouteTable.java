/*
 * Groups the IPv4 and IPv6 routes of one VPC into two hash sets, filled through the overloaded
 * addRoute, which silently skips null routes.
 */
package com.lanvovel.updater.agent.aws.entity;

import java.util.HashSet;
import java.util.Set;

public class VpcRouteTable
{
    private final String vpcId;
    /**
     * Duplicates collapse according to AwsRoute's equals and hashCode.
     */
    private final Set<AwsRoute> routes;
    private final Set<AwsRoute6> routes6;

    public VpcRouteTable(String vpcId)
    {
        this.vpcId = vpcId;
        this.routes = new HashSet<>();
        this.routes6 = new HashSet<>();
    }

    public String getVpcId() {
        return vpcId;
    }

    /**
     * Returns the live set, not a copy, so a caller's changes alter this table.
     */
    public Set<AwsRoute> getRoutes() {
        return routes;
    }

    public Set<AwsRoute6> getRoutes6() {
        return routes6;
    }

    public void addRoute(AwsRoute r)
    {
        if (r != null) {
            routes.add(r);
        }
    }

    public void addRoute(AwsRoute6 r)
    {
        if (r != null) {
            routes6.add(r);
        }
    }
}
