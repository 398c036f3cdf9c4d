/*
 * Binds the instances watch-list writer to module 10062 and watch list 26; the agent id is those
 * two numbers written one after the other.
 */
package com.lanvovel.updater.agent.oci;

public class OciInstancesAgent10062 extends OciInstancesChildAgent {
    private static final int MODULE_ID = 10062;
    private static final int WL_ID = 26;

    @Override
    public int getId() {
        return 1006226;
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
