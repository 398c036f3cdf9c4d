/*
 * Exposes the shared Geo Country CSV to module 10040, watch list 3, as agent 100403, through
 * GeoCountryChildAgent.readWatchList.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoCountryAgent10040 extends GeoCountryChildAgent {

    private static final int MODULE_ID = 10040;
    private static final int WL_ID = 3;

    @Override
    public int getId() {
        return 100403;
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
        return "GeoIP for 10040";
    }
}
