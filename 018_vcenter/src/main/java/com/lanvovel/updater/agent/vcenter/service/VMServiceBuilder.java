/*
 * Builds a VMService from a record laid out in nine positions: 0 to 2 for vCenter, 3 to 5 for the
 * vShield address, user and password, and 6 to 8 for the same NSX fields. call() checks the
 * vCenter credentials, builds both REST clients, and logs the new service in before returning it.
 * The record must have at least nine values, or reading the client fields throws.
 */
package com.lanvovel.updater.agent.vcenter.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.VCenterConfigurationException;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;
import com.lanvovel.updater.agent.vcenter.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.VMWareClientBuilder;
import com.lanvovel.updater.agent.vcenter.netops.vmware.nsx.NsxClientBuilder;
import com.lanvovel.updater.agent.vcenter.netops.vmware.vshield.VShieldClientBuilder;

public class VMServiceBuilder extends AbstractVCenterServiceBuilder<VMService> {

    private static final int VSHIELD_ADDR_IDX = 3;
    private static final int VSHIELD_USER_NAME_IDX = 4;
    private static final int VSHIELD_PSWD_IDX = 5;

    private static final int NSX_ADDR_IDX = 6;
    private static final int NSX_USER_NAME_IDX = 7;
    private static final int NSX_PSWD_IDX = 8;


    public VMServiceBuilder(DataRecordDto record, ILogService logService) {
        super(record, logService);
    }

    @Override
    public VMService call() throws VCenterConfigurationException {
        // Runs first, so a missing vCenter field stops the build before either client builder is
        // used.
        VCenterCredentials cred = getVCenterCredentials();

        IVMWareRestClient vShieldClient = getVShieldClient();
        IVMWareRestClient nsxClient = getNsxClient();

        VMService svc  =
                new VMService(cred, vShieldClient, nsxClient, logService);

        // The login result is ignored here, because VMService.read() logs out and logs in again
        // before each read.
        svc.vCenterLogin();
        return svc;
    }

    private IVMWareRestClient getVShieldClient() throws VCenterConfigurationException {
        VMWareClientBuilder vShieldBuilder = new VShieldClientBuilder(logService);
        vShieldBuilder
                .setAddress(recordValues[VSHIELD_ADDR_IDX])
                .setUserName(recordValues[VSHIELD_USER_NAME_IDX])
                .setPassword(recordValues[VSHIELD_PSWD_IDX]);
        try {
            // Any exception from the builder is wrapped with the address. Only its message is
            // kept, not the original exception as a cause.
            return vShieldBuilder.build();
        } catch (Exception e) {
            throw new VCenterConfigurationException(recordValues[VSHIELD_ADDR_IDX]
                                                     + " vShield configuration exception: " +  e.getMessage());
        }
    }

    private IVMWareRestClient getNsxClient() throws VCenterConfigurationException {
        VMWareClientBuilder nsxBuilder = new NsxClientBuilder(logService);
        nsxBuilder
               .setAddress(recordValues[NSX_ADDR_IDX])
               .setUserName(recordValues[NSX_USER_NAME_IDX])
               .setPassword(recordValues[NSX_PSWD_IDX]);
        try {
            // Handled the same way as the vShield client, but with "NSX" in the message.
            return nsxBuilder.build();
        } catch (Exception e) {
            throw new VCenterConfigurationException(recordValues[NSX_ADDR_IDX]
                                                     + " NSX configuration exception: " +  e.getMessage());
        }
    }
}
