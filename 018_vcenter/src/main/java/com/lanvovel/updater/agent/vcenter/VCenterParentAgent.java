/*
 * Defines the parent vCenter agent. It asks for one credential watch list covering a vCenter plus
 * optional vShield and NSX servers, and builds a VMServiceBuilder for each data record. It does
 * not write records to the output; it stores the collected VCenter list in the static
 * VCenterContext. finish resets that context to null, so anything reading VCenterContext after
 * finish sees no vCenters.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.service.AbstractVCenterServiceBuilder;
import com.lanvovel.updater.agent.vcenter.service.VMService;
import com.lanvovel.updater.agent.vcenter.service.VMServiceBuilder;

import java.io.Writer;
import java.util.Arrays;
import java.util.List;

/**
 * Parent agent that collects vCenter servers information and shares it
 * with other VMware agents through VCenterContext.
 */
public class VCenterParentAgent extends AbstractVCenterAgent<VMService> {

	public static final String AGENT_NAME = "vCenter VMs info";
	
    @Override
    public int getId() {
        return VCenterContext.VCENTER_PARENT_AGENT_ID;
    }
    
    public String getName() {
        return AGENT_NAME;
    }
    
    /**
     * This agent id not related to a particular module
     */
    public int getModuleId() {
        return 0;
    }
    
    public int getWatchListId() {
        return 0;
    }
    
    public String getDefaultCronExpr() {
    	// Six fields with seconds first: fires at second 0 of minute 30 of every hour, starting
    	// from hour 0.
    	return "0 30 0/1 * * *";
    }

	@Override
	protected WatchListDto getVCenterListParam() {
        TemplateDto tmpl = new IpfixTemplateDto();
        // Nine fields in three address, user name, password groups. Their order lines up
        // one-to-one with the nine WLFieldOption labels below: vCenter at positions 0–2, vShield
        // at 3–5 and NSX at 6–8.
        tmpl.setFields(Arrays.<TemplateField>asList(
        		WLUtils.createSvrAddress(), WLUtils.createUserName(), WLUtils.createPassword(),
        		WLUtils.createSvrAddress(), WLUtils.createUserName(), WLUtils.createPassword(),
        		WLUtils.createSvrAddress(), WLUtils.createUserName(), WLUtils.createPassword()));
        
        // Watch list id 1. Going by the labels, only the first three options are required; the
        // vShield and NSX options are marked optional.
        return new WatchListDto(1, "vCenter, vShield, NSX credentials",
        		new WatchListTemplate(tmpl, Arrays.asList(
        				new WLFieldOption("vCenter server name"), new WLFieldOption("vCenter user name"), 
        				new WLFieldOption("vCenter password"), 
        				new WLFieldOption("vShield address (optional)"), new WLFieldOption("vShield user name (optional)"),
        				new WLFieldOption("vShield password (optional)"), 
        				new WLFieldOption("NSX address (optional)"), new WLFieldOption("NSX user name (optional)"),
        				new WLFieldOption("NSX password (optional)"))));
	}

	@Override
	protected AbstractVCenterServiceBuilder<VMService> getVCenterServiceBuilder(final DataRecordDto record,
			ILogService logService) {
		return new VMServiceBuilder(record, logService);
	}

	@Override
	protected void sendDataRecords(Writer out, List<VCenter> vCenters) {
		// The writer is not used. The collected vCenters go to the static VCenterContext and
		// replace whatever an earlier run stored there.
		VCenterContext.setVCenters(vCenters);
	}
	
	public void finish() {
		// clear context after collecting data
		VCenterContext.setVCenters(null);
	}

}
