/*
 * Reads one vCenter's inventory of virtual machines, port groups, distributed switches and hosts,
 * and returns it as a VCenter. read() first gathers virtual-wire port group ids from the optional
 * vShield and NSX clients. It then runs four property retrievals in a fixed order, because each
 * result processor is built from the results of earlier ones. Next it fetches every
 * distributed-switch port to add port names, link state and port groups to VM and host NICs. It
 * logs out when it finishes, whether the read succeeded or failed.
 */
package com.lanvovel.updater.agent.vcenter.service;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.HostResultProcessor;
import com.lanvovel.updater.agent.vcenter.IPortGroupProvider;
import com.lanvovel.updater.agent.vcenter.IVdsProvider;
import com.lanvovel.updater.agent.vcenter.PortGroupResultProcessor;
import com.lanvovel.updater.agent.vcenter.VMResultsProcessor;
import com.lanvovel.updater.agent.vcenter.VdsResultProcessor;
import com.lanvovel.updater.agent.vcenter.entity.HostInfo;
import com.lanvovel.updater.agent.vcenter.entity.HostNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.netops.vmware.IVMWareRestClient;
import com.vmware.vim25.DistributedVirtualPort;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.Strings;

/**
 * vCenter reader service. It is able to read contained virtual machines and their data.
 *
 */
public class VMService extends AbstractVCenterService {
    private static final String HOST_NIC_NOT_FOUND_MSG =
            "Connectee host %s not found: port=%s key=%s nic=%s";

    private final IVMWareRestClient vShieldClient;
    private final IVMWareRestClient nsxClient;
    /**
     * Holds the last result that was built. A later read whose login fails returns it unchanged,
     * which is null if no read has succeeded yet.
     */
    private VCenter vc;

    public VMService(VCenterCredentials credentials,
                     IVMWareRestClient vShieldClient,
                     IVMWareRestClient nsxClient,
                     ILogService logService) {
        super(credentials, logService);
        this.vShieldClient = vShieldClient;
        this.nsxClient = nsxClient;
    }

    @Override
    protected String getAgentName() {
        return "vCenter VMs info";
    }


    @Override
    public VCenter read() {
        // Drops any login left by the builder or by an earlier read, then logs in again. A failed
        // login returns the previous result instead of throwing.
        vCenterLogout();
        if (!vCenterLogin()) {
            return vc;
        }
        try {
            ManagedObjectReference container = serviceContent.getRootFolder();
            // May be null when neither client is configured or both failed. It is passed to the
            // port group processor as it is.
            Set<String> vxlanPortGroups = getVirtualWiresPortGroups();
            PortGroupResultProcessor portGroupResultProcessor =
                    new PortGroupResultProcessor(vxlanPortGroups, log);
            // Port groups must be retrieved first: the switch and VM processors take this
            // processor, and the host processor takes the VM processor's maps.
            retrieveProperties(container, portGroupResultProcessor);
            VdsResultProcessor vdsResultProcessor =
                    new VdsResultProcessor(portGroupResultProcessor, log);
            retrieveProperties(container, vdsResultProcessor);
            VMResultsProcessor vmResultsProcessor =
                    new VMResultsProcessor(portGroupResultProcessor, log);
            retrieveProperties(container, vmResultsProcessor);
            Map<String, VMInfo> vms = vmResultsProcessor.getVmMap();
            HostResultProcessor hostResultProcessor =
                    new HostResultProcessor(vms,
                            vmResultsProcessor.getVdsPortGroupVmMap(),
                            vmResultsProcessor.getPortGroupVmMap(), log);
            retrieveProperties(container, hostResultProcessor);
            Map<String, HostInfo> hosts = hostResultProcessor.getAllHosts();
            // If port names fail, only a warning is logged, and the VCenter is still built with
            // NICs that may lack port names and port groups.
            try {
                fillPortNames(vdsResultProcessor, portGroupResultProcessor, vms, hosts);
            } catch (Exception exc) {
                log.warn("Port names fetch failed", exc);
            }
            vc = new VCenter(credentials.getServerName(),
                            vCenterUUID, vms.values(),
                            portGroupResultProcessor.getAll(),
                            vdsResultProcessor.getAll(),
                            hosts);
        } catch (Throwable e) {
            // Every failure, Errors included, is rethrown with the server name added, and the
            // finally block still logs out.
            throw new WatchListException(credentials.getServerName()
                    + " vCenter get Virtual Machines failed: " + e.getMessage(), e);
        } finally {
            vCenterLogout();
        }
        return vc;
    }

    /**
     * For each distributed switch, fetches its ports and sends each connected port to the host or
     * VM handler, based on the connected entity's type. An exception from fetchDVPorts leaves this
     * method and stops the remaining switches.
     */
    private void fillPortNames(IVdsProvider vdsProvider,
                               IPortGroupProvider pgProvider,
                               Map<String, VMInfo> vmInfoMap,
                               Map<String, HostInfo> hostInfoMap)
                    throws RuntimeFaultFaultMsg {
        for (VdsInfo vdsInfo : vdsProvider.getAll().values()) {
            List<DistributedVirtualPort> ports = vimPort.fetchDVPorts(vdsInfo.getMoRef(), null);
            if (ports == null) {
                log.warn("fetchDVPorts is null for " + vdsInfo.getId());
                continue;
            }
            for (DistributedVirtualPort p : ports) {
                // Skips a port with no key or no connected entity, because both handlers look up
                // by these values.
                if (p == null || p.getKey() == null
                        || p.getConnectee() == null
                        || p.getConnectee().getConnectedEntity() == null) {
                    continue;
                }
                if (log.isTraceEnabled()) {
                    log.trace(String.format("port=%s name=%s con_key=%s con_nic_key=%s",
                              p.getKey(), getPortName(p),
                              p.getConnectee().getConnectedEntity().getValue(),
                              p.getConnectee().getNicKey()));
                }
                String entityType = p.getConnectee().getConnectedEntity().getType();
                if (entityType == null) {
                    continue;
                }
                // Switches on the same type value that entityType holds, and it is known to be
                // non-null here.
                switch (p.getConnectee().getConnectedEntity().getType()) {
                    case "HostSystem" :
                        fillHostNic(hostInfoMap, p);
                        break;
                    case "VirtualMachine" :
                        fillVmNic(vmInfoMap, p);
                        break;
                    default:
                        log.warn("Unexpected connectee type: " + entityType);
                }
            }
            //for now we fill portGroup name here by reference id
            Consumer<HostNicInfo> pgSetter = nic -> {
                nic.setPortGroup(pgProvider.getPortGroupByID(nic.getPortGroupId()));
            };
            // This sits inside the switch loop, so the port groups of every host's NICs are set
            // again after each switch is processed.
            for (HostInfo hostInf : hostInfoMap.values()) {
                hostInf.getVnicMap().values().forEach(pgSetter);
                hostInf.getOtherNicList().forEach(pgSetter);
            }
        }
    }

    /**
     * Looks up the VM by the connected entity's value and updates every IP NIC whose port key
     * equals the port's key. The loop does not stop at the first match, so duplicate keys all get
     * updated.
     */
    private void fillVmNic(Map<String, VMInfo> vmInfoMap, DistributedVirtualPort p) {
        String connecteeKey = p.getConnectee().getConnectedEntity().getValue();
        VMInfo vmInf = vmInfoMap.get(connecteeKey);
        if (vmInf != null) {
            boolean nicFound = false;
            for (VMNicInfo nicInf : vmInf.getIpNicSet()) {
                if (p.getKey().equals(nicInf.getPortKey())) {
                    nicInf.setPortName(getPortName(p));
                    nicInf.setLinkUp(isLinkUp(p));
                    nicFound = true;
                }
            }
            if (!nicFound) {
                log.warn("Connectee vm nic not found: port="
                         + p.getKey() + " key=" + connecteeKey);
            }
        } else {
            log.warn("Connectee vm not found: port="
                      + p.getKey() + " key=" + connecteeKey);
        }
    }

    /**
     * First looks for a vnic keyed by the port key. If none is found, it finds or creates an entry
     * in the other-NIC list whose device equals the connectee's NIC key. For example, port "100"
     * connected to host "host-12" with NIC key "vmnic1" has no vnic "100". It then reuses or adds
     * a "vmnic1" entry and stores the port key, name, group id and link state on it.
     */
    private void fillHostNic(Map<String, HostInfo> hostInfoMap, DistributedVirtualPort p) {
        String connecteeKey = p.getConnectee().getConnectedEntity().getValue();
        String nicKey = p.getConnectee().getNicKey();
        HostInfo hostInf = hostInfoMap.get(connecteeKey);
        if (hostInf != null) {
            HostNicInfo vnicInf = hostInf.getVnicMap().get(p.getKey());
            if (vnicInf == null) {
                //in principle, getNicKey() still can be vnic
                //so just do search in OtherNiclist for nicKey
                String hostNicType = p.getConnectee().getType();
                // A missing NIC whose connectee type is "vnic" is logged as a warning. Other
                // types, which are taken to be physical NICs, are logged only at trace level.
                if ("vnic".equals(hostNicType)) {
                    //something has gone wrong
                    log.warn(String.format(HOST_NIC_NOT_FOUND_MSG,
                            hostNicType, p.getKey(), connecteeKey, nicKey));
                } else if (log.isTraceEnabled()) {
                    //suppose that this is ordinary pnic
                    log.trace(String.format(HOST_NIC_NOT_FOUND_MSG,
                            hostNicType, p.getKey(), connecteeKey, nicKey));
                }
                HostNicInfo nicInf = null;
                for (HostNicInfo hni : hostInf.getOtherNicList()) {
                    // Strings.CS.equals compares case-sensitively, and two nulls count as equal.
                    if (Strings.CS.equals(hni.getDevice(), nicKey)) {
                        nicInf = hni;
                        break;
                    }
                }
                if (nicInf == null) {
                    nicInf = new HostNicInfo();
                    nicInf.setDevice(nicKey);
                    hostInf.getOtherNicList().add(nicInf);
                }
                nicInf.setPortKey(p.getKey());
                nicInf.setPortName(getPortName(p));
                nicInf.setPortGroupId(p.getPortgroupKey());
                nicInf.setLinkUp(isLinkUp(p));
            } else {
                // A vnic found by port key gets only its name and link state, so its existing port
                // group id is kept.
                vnicInf.setPortName(getPortName(p));
                vnicInf.setLinkUp(isLinkUp(p));
            }
        } else {
            log.warn("Connectee host not found: " + connecteeKey);
        }
    }

    /**
     * Returns null when the port has no config.
     */
    private static String getPortName(DistributedVirtualPort p) {
        return p.getConfig() != null ? p.getConfig().getName() : null;
    }

    /**
     * Reports the link as down when the state or its runtime info is missing.
     */
    private static boolean isLinkUp(DistributedVirtualPort p) {
        return p.getState() != null && p.getState().getRuntimeInfo() != null
                && p.getState().getRuntimeInfo().isLinkUp();
    }

    /**
     * Returns the union of the vShield and NSX virtual-wire port group ids. A failing client is
     * logged through both loggers with code 503 and its message key, and then skipped. The result
     * is null if both clients are absent or both fail.
     */
    private Set<String> getVirtualWiresPortGroups() {
        Set<String> vxlanPortGroups = null;
        if (vShieldClient != null) {
            try {
                vxlanPortGroups = vShieldClient.getVirtualWiresPortGroups();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                logService.error(
                        503,
                        "netops.vshield.failed",
                        new Object[] {
                                getAgentName(),
                                vShieldClient.getAddress(),
                                e.getMessage()});
            }
        }
        if (nsxClient != null) {
            try {
                Set<String> nsxPortGroups = nsxClient.getVirtualWiresPortGroups();
                if (vxlanPortGroups != null) {
                    // When vShield returned a set, the NSX ids are added into that same set rather
                    // than into a copy.
                    vxlanPortGroups.addAll(nsxPortGroups);
                } else {
                    vxlanPortGroups = nsxPortGroups;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                logService.error(
                        503,
                        "netops.nsx.failed",
                        new Object[] {
                                getAgentName(),
                                nsxClient.getAddress(),
                                e.getMessage()});
            }
        }
        return vxlanPortGroups;
    }

}
