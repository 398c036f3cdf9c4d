/*
 * Child agent for module 10062, watch list 19, that outputs the parent's Geo City CSV; its id
 * 1006219 is the module id followed by the watch list id.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoCityAgent10062 extends GeoCityChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 19;

    @Override
    public int getId() {
        return 1006219;
    }

    public int getModuleId() {
        return MODULE_ID;
    }

    public int getWatchListId() {
        return WL_ID;
    }

    public String getName() {
        return "Geo City for 10062";
    }
}
