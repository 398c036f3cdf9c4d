/*
 * Binds the GCP instances watch list to module 10062 and watch list 9, with a fixed agent id of
 * 1006209.
 */
package com.lanvovel.updater.agent.gcp;

public class GcpInstancesChildAgent10062 extends GcpInstancesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 9;

    @Override
    public int getId() {
        return 1006209;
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
