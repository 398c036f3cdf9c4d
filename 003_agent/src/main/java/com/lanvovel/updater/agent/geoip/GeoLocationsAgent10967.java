/*
 * Runs the country-level update of GeoLocationsAgent unchanged, only with its own module and
 * watch-list ids (agent id 10967 * 10 + 2 = 109672), display name and schedule.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoLocationsAgent10967 extends GeoLocationsAgent {

    private static final int MODULE_ID   = 10967;
    private static final int WL_ID       = 2;
    private static final int AGENT_ID    = MODULE_ID * 10 + WL_ID;

    public GeoLocationsAgent10967() {
        super(AGENT_ID, MODULE_ID, WL_ID);
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 10 23 1-10 * TUE,FRI";
    }

    @Override
    public String getName() {
        return "GeoIP for Top Traffic Monitor Geo Country";
    }
}
