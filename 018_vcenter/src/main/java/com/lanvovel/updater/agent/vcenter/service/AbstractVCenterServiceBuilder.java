/*
 * Turns one data record into a Callable that builds a vCenter service. The constructor keeps the
 * record's string values, and each subclass's call() reads them by position. getVCenterCredentials
 * reads positions 0 to 2 as server, user and password, and checks that each is present.
 */
package com.lanvovel.updater.agent.vcenter.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.VCenterConfigurationException;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds vCenter services from a data record.
 *
 */
public abstract class AbstractVCenterServiceBuilder<S extends AbstractVCenterService>
         implements Callable<S> {

    private static final int VCENTER_SVR_NAME_IDX = 0;
    private static final int VCENTER_USR_NAME_IDX = 1;
    private static final int VCENTER_PSWD_IDX = 2;

    /**
     * Positions 0 to 2 hold the vCenter fields. Subclasses read the later positions from the same
     * array.
     */
    protected final String[] recordValues;
    protected final ILogService logService;

    public AbstractVCenterServiceBuilder(DataRecordDto record, ILogService logService) {
        recordValues = record.getStringValues();
        this.logService = logService;
    }


    @Override
    public abstract S call() throws VCenterConfigurationException;

    /**
     * Each field must be non-empty, or a CustomParameterException is thrown.
     */
    protected VCenterCredentials getVCenterCredentials() {
        // The record must have at least three values, or these reads throw
        // ArrayIndexOutOfBoundsException.
        String svrName = recordValues[VCENTER_SVR_NAME_IDX];
        String usrName = recordValues[VCENTER_USR_NAME_IDX];
        String password = recordValues[VCENTER_PSWD_IDX];

        // strip the protocol prefix from the server name
        svrName = svrName == null ? null : svrName.replaceFirst("http(s)?:(/)+", "");
        if (StringUtils.isEmpty(svrName)) {
            throw new CustomParameterException("vCenter server name is required");
        }
        if (StringUtils.isEmpty(usrName)) {
            throw new CustomParameterException("vCenter user name is a required field");
        }
        if (StringUtils.isEmpty(password)) {
            throw new CustomParameterException("vCenter password is a required field");
        }
        // All three checks throw the unchecked CustomParameterException, so a caller's call()
        // stops before any client is built.
        return new VCenterCredentials(svrName, usrName, password);
    }

}
