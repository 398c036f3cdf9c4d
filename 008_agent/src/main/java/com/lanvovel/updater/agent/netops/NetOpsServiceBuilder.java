/*
 * Builds a NetOpsService from a credential record. It takes the vCenter credentials and builds
 * vShield and NSX REST clients from record values at fixed positions, then logs the service in
 * before returning it.
 */
package com.lanvovel.updater.agent.netops;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.netops.vmware.VMWareClientBuilder;
import com.lanvovel.updater.agent.netops.vmware.nsx.NsxClientBuilder;
import com.lanvovel.updater.agent.netops.vmware.vshield.VShieldClientBuilder;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterServiceBuilder;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;

public class NetOpsServiceBuilder extends AbstractVCenterServiceBuilder<NetOpsService> {

    /**
     * Positions 3–5 hold vShield and 6–8 hold NSX address, user name and password, matching the
     * nine-field template in NetOpsVMAgent. Reordering that template requires updating these
     * indexes.
     */
    private static final int VSHIELD_ADDR_IDX = 3;
    private static final int VSHIELD_USER_NAME_IDX = 4;
    private static final int VSHIELD_PSWD_IDX = 5;
    private static final int NSX_ADDR_IDX = 6;
    private static final int NSX_USER_NAME_IDX = 7;
    private static final int NSX_PSWD_IDX = 8;

    public NetOpsServiceBuilder(DataRecordDto record, ILogService logService) {
        super(record, logService);
    }

    @Override
    public NetOpsService call() {
        VCenterCredentials cred = getVCenterCredentials();
        // Both clients are built on every call; whether blank optional fields yield a null client,
        // which NetOpsService then skips, depends on the client builders' build().
        IVMWareRestClient vShieldClient = getVShieldClient();
        IVMWareRestClient nsxClient = getNsxClient();
        NetOpsService svc = new NetOpsService(cred, vShieldClient, nsxClient, logService);
        svc.vCenterLogin();
        return svc;
    }

    private IVMWareRestClient getVShieldClient() {
        VMWareClientBuilder vShieldBuilder = new VShieldClientBuilder();
        vShieldBuilder
                .setAddress(recordValues[VSHIELD_ADDR_IDX])
                .setUserName(recordValues[VSHIELD_USER_NAME_IDX])
                .setPassword(recordValues[VSHIELD_PSWD_IDX]);
        return vShieldBuilder.build();
    }

    private IVMWareRestClient getNsxClient() {
        VMWareClientBuilder nsxBuilder = new NsxClientBuilder();
        nsxBuilder
                .setAddress(recordValues[NSX_ADDR_IDX])
                .setUserName(recordValues[NSX_USER_NAME_IDX])
                .setPassword(recordValues[NSX_PSWD_IDX]);
        return nsxBuilder.build();
    }
}
