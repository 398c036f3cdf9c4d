/*
 * Reads one vCenter's VMs like the microsegmentation service, but first gathers VXLAN port group
 * names from optional vShield and NSX REST clients, and adds a final pass over hosts. The
 * virtual-wire set must exist before the port group pass, which receives it. The VM pass fills the
 * VM map and the port-group-to-VM maps, which the host pass then consumes. The returned VCenter
 * carries only VMs; its port group and switch maps are null. Failures are wrapped in a
 * WatchListException, and the session is logged out in finally.
 */
package com.lanvovel.updater.agent.netops;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.netops.vmware.IVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterService;
import com.lanvovel.updater.agent.vcenter.HostResultProcessor;
import com.lanvovel.updater.agent.vcenter.PortGroupResultProcessor;
import com.lanvovel.updater.agent.vcenter.VMResultsProcessor;
import com.lanvovel.updater.agent.vcenter.VdsResultProcessor;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.vmware.vim25.ManagedObjectReference;

import java.util.Map;
import java.util.Set;

public class NetOpsService extends AbstractVCenterService {

    /**
     * Either client may be null; getVirtualWiresPortGroups skips a null client.
     */
    private final IVMWareRestClient vShieldClient;
    private final IVMWareRestClient nsxClient;

    public NetOpsService(VCenterCredentials credentials, IVMWareRestClient vShieldClient,
                         IVMWareRestClient nsxClient, ILogService logService) {

        super(credentials, logService);
        this.vShieldClient = vShieldClient;
        this.nsxClient = nsxClient;
    }

    @Override
    public VCenter read() {
        vCenterLogout();
        vCenterLogin();
        try {
            ManagedObjectReference container = serviceContent.getRootFolder();

            // Null when both clients are absent or both fail.
            Set<String> vxlanPortGroups = getVirtualWiresPortGroups();

            PortGroupResultProcessor portGroupResultProcessor = new PortGroupResultProcessor(vxlanPortGroups, log);
            retrieveProperties(container, portGroupResultProcessor);

            retrieveProperties(container, new VdsResultProcessor(portGroupResultProcessor, log));

            VMResultsProcessor vmResultsProcessor = new VMResultsProcessor(portGroupResultProcessor, log);
            retrieveProperties(container, vmResultsProcessor);

            Map<String, VMInfo> vms = vmResultsProcessor.getVmMap();
            // The host pass must follow the VM pass, since it takes the VM map and both
            // port-group-to-VM maps that pass produced.
            retrieveProperties(container, new HostResultProcessor(vms, vmResultsProcessor.getVdsPortGroupVmMap(),
                    vmResultsProcessor.getPortGroupVmMap(), log));

            return new VCenter(credentials.getServerName(), vCenterUUID, vms.values(), null, null);
        } catch (Throwable e) {
            throw new WatchListException(credentials.getServerName() + " vCenter get Virtual Machines failed: " +
                    e.getMessage(), e);
        } finally {
            vCenterLogout();
        }

    }

    /**
     * Merges virtual-wire port group names from both clients; a failing client is logged as a
     * warning and reported through logService with code 503, and the other is still tried. For
     * example, if vShield fails and NSX returns {a, b}, the result is {a, b}.
     */
    private Set<String> getVirtualWiresPortGroups() {
        Set<String> vxlanPortGroups = null;
        if (vShieldClient != null)
            try {
                vxlanPortGroups = vShieldClient.getVirtualWiresPortGroups();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                logService.error(503, "netops.vshield.failed",
                        new Object[]{NetOpsVMAgent.AGENT_NAME, vShieldClient.getAddress(), e.getMessage()});
            }
        if (nsxClient != null)
            try {
                Set<String> tmp = nsxClient.getVirtualWiresPortGroups();
                // When both clients succeed, the NSX names are added into the set vShield
                // returned; otherwise the NSX set is used as is.
                if (vxlanPortGroups != null)
                    vxlanPortGroups.addAll(tmp);
                else vxlanPortGroups = tmp;
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                logService.error(503, "netops.nsx.failed",
                        new Object[]{NetOpsVMAgent.AGENT_NAME, nsxClient.getAddress(), e.getMessage()});
            }
        return vxlanPortGroups;
    }
}
