/*
 * Child agent that publishes cloud IPv4 prefixes for module 10201 into watch list 4; its id 102014
 * appends the watch list number to the module number.
 */
package com.lanvovel.updater.agent;

public class IPv4RangesAgent10201 extends IPv4RangesChildAgent {

    private static final int MODULE_ID = 10201;
    private static final int WL_ID = 4;

    @Override
    public int getId() {
        return 102014;
    }

    @Override
    public String getName() {
        return "Cloud services IPv4 prefixes for " + MODULE_ID;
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
