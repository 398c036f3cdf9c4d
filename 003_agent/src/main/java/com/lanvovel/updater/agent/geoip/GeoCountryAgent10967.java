/*
 * Exposes the shared Geo Country CSV to module 10967, watch list 2, as agent 109672, through
 * GeoCountryChildAgent.readWatchList.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoCountryAgent10967 extends GeoCountryChildAgent {

    private static final int MODULE_ID = 10967;
    private static final int WL_ID = 2;

    @Override
    public int getId() {
        return 109672;
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }

    @Override
    public String getName() {
        return "GeoIP for 10967";
    }
}
