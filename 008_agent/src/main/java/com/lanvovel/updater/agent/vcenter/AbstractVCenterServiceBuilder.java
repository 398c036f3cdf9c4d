/*
 * Base for callables that build a vCenter service from one data record; each subclass's call()
 * creates the concrete service. getVCenterCredentials reads the server name, user name and
 * password from the first three string values of the record. It strips an http or https scheme
 * from the server name and throws CustomParameterException when any of the three is empty.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * Base logic for building needed config/connection objects 
 * 
 */
public abstract class AbstractVCenterServiceBuilder<S extends AbstractVCenterService> implements Callable<S> {

	/**
	 * These are positions in the record's string values, in the order server name, user name,
	 * password.
	 */
	private static final int VCENTER_SVR_NAME_IDX = 0;
	private static final int VCENTER_USR_NAME_IDX = 1;
	private static final int VCENTER_PSWD_IDX = 2;
	
    protected final String[] recordValues;
    protected final ILogService logService;

    public AbstractVCenterServiceBuilder(DataRecordDto record, ILogService logService) {
        // The values are read once, at construction; the record must be non-null.
        this.recordValues = record.getStringValues();
        this.logService = logService;
    }
    
    @Override
    public abstract S call();
    
    /**
     * Needs at least three values; a shorter array makes the indexing throw
     * ArrayIndexOutOfBoundsException.
     */
    protected VCenterCredentials getVCenterCredentials() {
        // Expected column sequence is svr-name, usr-name, pswd
        String svrName = recordValues[VCENTER_SVR_NAME_IDX];
        String usrName = recordValues[VCENTER_USR_NAME_IDX];
        String password = recordValues[VCENTER_PSWD_IDX];

        svrName = svrName == null ? null : svrName.replaceFirst("http(s)?:(/)+", ""); // strip schema 
        if (StringUtils.isEmpty(svrName)) {
            throw new CustomParameterException("vCenter server name is required");
        }

        if (StringUtils.isEmpty(usrName)) {
            throw new CustomParameterException("vCenter user name is a required field");
        }

        if (StringUtils.isEmpty(password)) {
            throw new CustomParameterException("vCenter password is a required field");
        }

        return new VCenterCredentials(svrName, usrName, password);
    }
    
}
