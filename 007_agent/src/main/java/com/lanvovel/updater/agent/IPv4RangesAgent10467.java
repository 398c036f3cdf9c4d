/*
 * Child agent for cloud IPv4 prefixes of module 10467 in watch list 4, its id 104674 appending the
 * watch list number to the module number. Unlike the default-constructed variants, it passes 64 to
 * IPv4RangesChildAgent.
 */
package com.lanvovel.updater.agent;

public class IPv4RangesAgent10467 extends IPv4RangesChildAgent {

    private static final int MODULE_ID = 10467;
    private static final int WL_ID = 4;

    public IPv4RangesAgent10467() {
        super(64);
    }

    @Override
    public int getId() {
        return 104674;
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
