/*
 * Contract for a VMware REST client: its address, the port groups behind virtual wires, and a
 * credential check.
 */
package com.lanvovel.updater.agent.netops.vmware;

import com.lanvovel.updater.agent.netops.vmware.vshield.VShieldException;

import java.util.Set;

public interface IVMWareRestClient {

    String getAddress();

    Set<String> getVirtualWiresPortGroups() throws VShieldException;

    void testCredentials() throws VShieldException;

}
