/*
 * Binds the inherited IPv6 VPC route export to module 10062 and watch list 4; its id 100624 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcIpv6RoutesAgent10062 extends VpcIpv6RoutesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 4;

    @Override
    public int getId() {
        return 100624;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv6 routes for 10062";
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
