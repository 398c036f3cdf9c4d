/*
 * Builder that makes vShield Manager clients from the address, user name and password fields it
 * inherits from the builder base class.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.vshield;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.VMWareClientBuilder;

public class VShieldClientBuilder extends VMWareClientBuilder {

    public VShieldClientBuilder(final ILogService logService) {
        super(logService);
    }

    @Override
    protected IVMWareRestClient getClient() {
        return new VShieldClient(address, userName, password);
    }
}
