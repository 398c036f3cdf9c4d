/*
 * Builder that makes NSX clients from the address, user name and password fields it inherits from
 * the builder base class.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.nsx;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.VMWareClientBuilder;

public class NsxClientBuilder extends VMWareClientBuilder {

    public NsxClientBuilder(final ILogService logService) {
        super(logService);
    }

    @Override
    protected IVMWareRestClient getClient() {
        return new NsxClient(address, userName, password);
    }
}
