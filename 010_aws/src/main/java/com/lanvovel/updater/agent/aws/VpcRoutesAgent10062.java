/*
 * Binds the inherited IPv4 VPC route export to module 10062 and watch list 3; its id 100623 is the
 * module id followed by the watch-list id.
 */
package com.lanvovel.updater.agent.aws;

public class VpcRoutesAgent10062 extends VpcRoutesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 3;

    @Override
    public int getId() {
        return 100623;
    }

    @Override
    public String getName() {
        return "AWS VPC IPv4 routes for 10062";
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
