/*
 * Binds the inherited IPv6 VPC route export to module 10267 and watch list 3; its id 102673 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcIpv6RoutesAgent10267 extends VpcIpv6RoutesChildAgent {

    private static final int MODULE_ID = 10267;
    private static final int WL_ID = 3;

    @Override
    public int getId() {
        return 102673;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv6 routes for Top Traffic Monitor";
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
