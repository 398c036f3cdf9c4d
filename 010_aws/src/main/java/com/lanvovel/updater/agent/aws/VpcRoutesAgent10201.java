/*
 * Binds the inherited IPv4 VPC route export to module 10201 and watch list 2; its id 102012 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcRoutesAgent10201 extends VpcRoutesChildAgent {

    private static final int MODULE_ID = 10201;
    private static final int WL_ID = 2;

    @Override
    public int getId() {
        return 102012;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv4 routes";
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
