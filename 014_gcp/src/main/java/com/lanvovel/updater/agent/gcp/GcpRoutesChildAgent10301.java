/*
 * Binds the GCP routes watch list to module 10301 and watch list 2.
 */
package com.lanvovel.updater.agent.gcp;

public class GcpRoutesChildAgent10301 extends GcpRoutesChildAgent {

    private static final int MODULE_ID = 10301;
    private static final int WL_ID = 2;

    @Override
    public int getId() {
        // The id joins decimal strings instead of adding numbers: "10301" + "2" gives 103012.
        return Integer.parseInt(String.valueOf(getModuleId()) + getWatchListId());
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
