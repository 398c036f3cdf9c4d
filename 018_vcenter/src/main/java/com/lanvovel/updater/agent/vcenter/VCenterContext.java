package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VCenter;

import java.util.List;

public class VCenterContext {

    // id of the parent vCenter agent
    public static final int VCENTER_PARENT_AGENT_ID = 102640;

    /**
     * Volatile so a replaced list is seen by other threads. The list is stored as given, not
     * copied, and is null until set.
     */
    private static volatile List<VCenter> vCenters;

    /**
     * Get vCenters list
     */
    public static List<VCenter> getVCenters() {
        return vCenters;
    }

    /**
     * Replace vCenters list
     */
    public static void setVCenters(List<VCenter> vCenters) {
        VCenterContext.vCenters = vCenters;
    }
}
