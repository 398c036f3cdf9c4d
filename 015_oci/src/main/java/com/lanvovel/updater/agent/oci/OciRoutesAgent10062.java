/*
 * Binds the IPv4 routes watch-list writer to module 10062 and watch list 27; the agent id 1006227
 * joins those two numbers.
 */
package com.lanvovel.updater.agent.oci;

public class OciRoutesAgent10062 extends OciRoutesChildAgent {
    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 27;

    @Override
    public int getId() {
        return 1006227;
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
