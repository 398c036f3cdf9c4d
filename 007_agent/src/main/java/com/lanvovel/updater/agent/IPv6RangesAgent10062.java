/*
 * Binds an IPv6RangesChildAgent to module 10062 and watch list 6, and reports both through the
 * overridden getters.
 */
package com.lanvovel.updater.agent;

public class IPv6RangesAgent10062 extends IPv6RangesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 6;

    @Override
    public int getId() {
        // The literal is MODULE_ID times ten plus WL_ID, so 10062 and 6 give 100626.
        return 100626;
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
