/*
 * Wraps one configure call for a single vCenter service as a Callable. It returns null, and
 * exceptions from configure propagate to the caller.
 */
package com.lanvovel.updater.agent.vcenter;

import java.util.concurrent.Callable;

class VDSConfiguratorTask implements Callable<Void> {

    private final AbstractVCenterService service;
    private final VDSConfigurator pgConfigurator;

    public VDSConfiguratorTask(AbstractVCenterService service, VDSConfigurator pgConfigurator) {
        this.service = service;
        this.pgConfigurator = pgConfigurator;
    }

    @Override
    public Void call() throws Exception {
        pgConfigurator.configure(service);
        return null;
    }
}
