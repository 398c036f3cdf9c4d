/*
 * Binds an IPv6RangesChildAgent to module 10267 and watch list 5, and reports both through the
 * overridden getters.
 */
package com.lanvovel.updater.agent;

public class IPv6RangesAgent10267 extends IPv6RangesChildAgent {

    private static final int MODULE_ID = 10267;
    private static final int WL_ID = 5;

    @Override
    public int getId() {
        // The literal is MODULE_ID times ten plus WL_ID, so 10267 and 5 give 102675.
        return 102675;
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
