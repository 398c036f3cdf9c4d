/*
 * Binds the GCP routes watch list to module 10062 and watch list 10.
 */
package com.lanvovel.updater.agent.gcp;

public class GcpRoutesChildAgent10062 extends GcpRoutesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 10;

    @Override
    public int getId() {
        // The id joins decimal strings instead of adding numbers: "10062" + "10" gives 1006210.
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
