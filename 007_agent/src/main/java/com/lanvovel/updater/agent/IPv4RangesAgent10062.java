/*
 * Child agent that publishes cloud IPv4 prefixes for module 10062 into watch list 5; its id 100625
 * appends the watch list number to the module number.
 */
package com.lanvovel.updater.agent;

public class IPv4RangesAgent10062 extends IPv4RangesChildAgent {

    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 5;

    @Override
    public int getId() {
        return 100625;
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
