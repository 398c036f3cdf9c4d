package com.lanvovel.updater.agent.vcenter.netops.vmware;

import java.util.Set;

/**
 * Client exposing its base address, VXLAN port group names and a credential check.
 */
public interface IVMWareRestClient {

    String getAddress();

    /**
     * Gets a set of names of
     * port groups that have VXLAN networks deployed on.
     *
     * @return Names of port groups
     */
    Set<String> getVirtualWiresPortGroups();
    
    void testCredentials();

}
