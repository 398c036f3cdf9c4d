/*
 * Builder whose getClient returns an NsxClient made from the collected address and credentials.
 */
package com.lanvovel.updater.agent.netops.vmware.nsx;

import com.lanvovel.updater.agent.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.netops.vmware.VMWareClientBuilder;

public class NsxClientBuilder extends VMWareClientBuilder {

    @Override
    protected IVMWareRestClient getClient() {
        return new NsxClient(address, userName, password);
    }

}
