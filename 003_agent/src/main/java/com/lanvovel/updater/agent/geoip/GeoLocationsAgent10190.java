/*
 * Runs the country-level update of GeoLocationsAgent unchanged, only with its own module and
 * watch-list ids (agent id 10190 * 10 + 2 = 101902), display name and schedule.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoLocationsAgent10190 extends GeoLocationsAgent {

    private static final int MODULE_ID   = 10190;
    private static final int WL_ID       = 2;
    private static final int AGENT_ID    = MODULE_ID * 10 + WL_ID;

    public GeoLocationsAgent10190() {
        super(AGENT_ID, MODULE_ID, WL_ID);
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 20 23 1-10 * TUE,FRI";
    }

    @Override
    public String getName() {
        return "GeoIP for Anomalous Traffic Monitor";
    }
}
