/*
 * Binds an IPv6RangesChildAgent to module 10401 and watch list 5, and builds the parent with 64
 * instead of its no-argument constructor.
 */
package com.lanvovel.updater.agent;

public class IPv6RangesAgent10401 extends IPv6RangesChildAgent {

    private static final int MODULE_ID = 10401;
    private static final int WL_ID = 5;

    public IPv6RangesAgent10401() {
        super(64);
    }

    @Override
    public int getId() {
        // The literal is MODULE_ID times ten plus WL_ID, so 10401 and 5 give 104015.
        return 104015;
    }

    @Override
    public String getName() {
        return "Cloud services IPv6 prefixes for " + MODULE_ID;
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
