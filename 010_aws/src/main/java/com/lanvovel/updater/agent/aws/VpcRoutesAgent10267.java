/*
 * Binds the inherited IPv4 VPC route export to module 10267 and watch list 2; its id 102672 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcRoutesAgent10267 extends VpcRoutesChildAgent {

    private static final int MODULE_ID = 10267;
    private static final int WL_ID = 2;

    @Override
    public int getId() {
        return 102672;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv4 routes for Top Traffic Monitor";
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
