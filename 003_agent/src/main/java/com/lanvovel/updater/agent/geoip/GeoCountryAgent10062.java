/*
 * Exposes the shared Geo Country CSV to module 10062, watch list 18, as agent 1006218, through
 * GeoCountryChildAgent.readWatchList.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoCountryAgent10062 extends GeoCountryChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 18;

    @Override
    public int getId() {
        return 1006218;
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
        return "GeoIP for 10062";
    }
}
