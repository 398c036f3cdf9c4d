/*
 * Builder whose getClient returns a VShieldClient from the collected address, user name and
 * password.
 */
package com.lanvovel.updater.agent.netops.vmware.vshield;

import com.lanvovel.updater.agent.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.netops.vmware.VMWareClientBuilder;

public class VShieldClientBuilder extends VMWareClientBuilder {

    @Override
    protected IVMWareRestClient getClient() {
        return new VShieldClient(address, userName, password);
    }

}
