/*
 * Reads one vCenter's VMs, distributed port groups and distributed switches into a VCenter
 * snapshot. It runs three property retrievals from the root folder, port groups first, because the
 * switch and VM processors are both given the port group processor. Any failure is rethrown as a
 * WatchListException naming the server, and the session is closed on every exit.
 */
package com.lanvovel.updater.agent.microsegmentation;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterService;
import com.lanvovel.updater.agent.vcenter.PortGroupResultProcessor;
import com.lanvovel.updater.agent.vcenter.VMResultsProcessor;
import com.lanvovel.updater.agent.vcenter.VdsResultProcessor;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.ManagedObjectReference;

import java.util.Map;

public class VMService extends AbstractVCenterService {
    public VMService(VCenterCredentials credentials, ILogService logService) {
        super(credentials, logService);
    }

    @Override
    public VCenter read() {
        // Logging out first discards any session left open, such as the one the builder opens, so
        // each read starts from a fresh login.
        vCenterLogout();
        vCenterLogin();
        try {
            ManagedObjectReference container = serviceContent.getRootFolder();

            // Null is passed where the NetOps service passes its set of VXLAN port group names.
            PortGroupResultProcessor portGroupResultProcessor = new PortGroupResultProcessor(null, log);
            retrieveProperties(container, portGroupResultProcessor);

            VdsResultProcessor vdsResultProcessor = new VdsResultProcessor(portGroupResultProcessor, log);
            retrieveProperties(container, vdsResultProcessor);

            VMResultsProcessor vmResultsProcessor = new VMResultsProcessor(portGroupResultProcessor, log);
            retrieveProperties(container, vmResultsProcessor);

            Map<String, VMInfo> vms = vmResultsProcessor.getVmMap();
            Map<String, VdsPortGroup> portGroups = portGroupResultProcessor.getAll();
            Map<String, VdsInfo> vdsMap = vdsResultProcessor.getAll();

            return new VCenter(credentials.getServerName(), vCenterUUID,
                        vms.values(),

                        portGroups,
                        vdsMap);
        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions are wrapped with the server
            // name.
            throw new WatchListException(credentials.getServerName() + " vCenter get Virtual Machines failed: " +
                    e.getMessage(), e);
        } finally {
            // Logging out after success too leaves no open session between reads.
            vCenterLogout();
        }

    }
}
