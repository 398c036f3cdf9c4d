/*
 * Child agent for module 10867, watch list 2, that outputs the parent's Geo City CSV; its id
 * 1086702 is the module id followed by 02.
 */
package com.lanvovel.updater.agent.geoip;

public class GeoCityAgent10867 extends GeoCityChildAgent {

    private static final int MODULE_ID = 10867;
    private static final int WL_ID = 2;

    @Override
    public int getId() {
        return 1086702;
    }

    public int getModuleId() {
        return MODULE_ID;
    }

    public int getWatchListId() {
        return WL_ID;
    }

    public String getName() {
        return "Geo City for 10867";
    }
}
