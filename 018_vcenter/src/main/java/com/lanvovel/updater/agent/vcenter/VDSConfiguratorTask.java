/*
 * Wraps one configure call on a shared VDSConfigurator as a Callable so each vCenter service can
 * be configured from an executor. The results land in the configurator's updated map.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.service.AbstractVCenterService;

import java.util.concurrent.Callable;

/**
 * Service task for async configuring VDSs and portgroups
 */
class VDSConfiguratorTask implements Callable<Void> {
	
	private final AbstractVCenterService service;
	private final VDSConfigurator pgConfigurator;
	
	public VDSConfiguratorTask(AbstractVCenterService service, VDSConfigurator pgConfigurator) {
		this.service = service;
		this.pgConfigurator = pgConfigurator;
	}
	
	@Override
	public Void call() {
		
		pgConfigurator.configure(service);
    	
		// Returns null, as Callable<Void> requires; the real output is in vcMapUpdated.
		return null;
	}
}
