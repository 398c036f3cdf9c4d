/*
 * Binds the inherited IPv6 VPC route export to module 10201 and watch list 3; its id 102013 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcIpv6RoutesAgent10201 extends VpcIpv6RoutesChildAgent {

    private static final int MODULE_ID = 10201;
    private static final int WL_ID = 3;

    @Override
    public int getId() {
        return 102013;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv6 routes";
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }
}
