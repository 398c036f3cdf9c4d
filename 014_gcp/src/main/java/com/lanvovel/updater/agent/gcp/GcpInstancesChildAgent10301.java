/*
 * Binds the GCP instances watch list to module 10301 and watch list 1.
 */
package com.lanvovel.updater.agent.gcp;

public class GcpInstancesChildAgent10301 extends GcpInstancesChildAgent {

    private static final int MODULE_ID = 10301;
    private static final int WL_ID = 1;

    @Override
    public int getId() {
        // The id joins decimal strings instead of adding numbers: "10301" + "1" gives 103011.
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
