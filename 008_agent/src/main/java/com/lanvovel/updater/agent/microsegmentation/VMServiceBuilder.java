/*
 * Builds a VMService from a credential record and logs it into vCenter before returning it, so the
 * caller receives a service with an open session.
 */
package com.lanvovel.updater.agent.microsegmentation;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterServiceBuilder;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;

public class VMServiceBuilder extends AbstractVCenterServiceBuilder<VMService> {

    public VMServiceBuilder(DataRecordDto record, ILogService logService) {
        super(record, logService);
    }

    @Override
    public VMService call() {
        VCenterCredentials cred = getVCenterCredentials();
        VMService svc = new VMService(cred, logService);
        svc.vCenterLogin();
        return svc;
    }

}
