/*
 * Binds the IPv6 routes watch-list writer to module 10062 and watch list 28; the agent id 1006228
 * joins those two numbers.
 */
package com.lanvovel.updater.agent.oci;

public class OciRoutesIPv6Agent10062 extends OciRoutesIPv6ChildAgent {
    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 28;

    @Override
    public int getId() {
        return 1006228;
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
