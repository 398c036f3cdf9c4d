/*
 * Turns property-collector results for HostSystem objects into HostInfo entries and writes
 * host-side IP addresses into shared VMInfo objects. For each host, process first collects the VM
 * ids and the name. A second pass then reads the vNIC and pNIC properties, so the order of
 * properties in the result does not matter. VDS vNICs are stored by port key and physical NICs
 * with a link speed go into the other-NIC list. Along the way the code sets host IP, VXLAN IP and
 * vmk0 IP on VMInfo objects taken from the three maps passed in, which are shared with the caller.
 * Only hostInfoMap is owned here.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.HostInfo;
import com.lanvovel.updater.agent.vcenter.entity.HostNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PhysicalNic;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;

public class HostResultProcessor extends RetrieveResultProcessor {

    /**
     * Property paths requested in getProperties and matched by name in process.
     */
    private static final String PROP_VM = "vm";
    private static final String PROP_VNIC = "config.network.vnic";
    private static final String PROP_PNIC = "config.network.pnic";

    /**
     * Netstack instance key that marks a vNIC as carrying VXLAN traffic.
     */
    private static final String VXLAN = "vxlan";
    /**
     * Device whose IP becomes the vmk0 IP of every VM on the host.
     */
    private static final String DEFAULT_DEVICE = "vmk0";

    /**
     * Every VM id a host reports is looked up here and used without a null check, so this map is
     * expected to hold all of them.
     */
    private final Map<String, VMInfo> vmMap;
    /**
     * Keyed by VDS port-group key; the VMs attached to each group.
     */
    private final Map<String, Collection<VMInfo>> vdsPortGroupVmMap;
    /**
     * Keyed by standard-switch port-group name; the VMs attached to each group.
     */
    private final Map<String, Collection<VMInfo>> portGroupVmMap;
    /**
     * LinkedHashMap keeps hosts in processing order.
     */
    private final Map<String, HostInfo> hostInfoMap;

    public HostResultProcessor(Map<String, VMInfo> vmMap,
                               Map<String, Collection<VMInfo>> vdsPortGroupVmMap,
                               Map<String, Collection<VMInfo>> portGroupVmMap, Log log) {
        super(log);
        this.vmMap = vmMap;
        this.vdsPortGroupVmMap = vdsPortGroupVmMap;
        this.portGroupVmMap = portGroupVmMap;
        this.hostInfoMap = new LinkedHashMap<>();
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, HostInfo> getAllHosts() {
        return hostInfoMap;
    }

    @Override
    public void process(ObjectContent oc) {
        // Stays null when the "vm" property is absent, which is different from an empty VM set.
        Set<String> hostVMs = null;
        String key = oc.getObj().getValue();
        String name = null;

        for (DynamicProperty dp: oc.getPropSet()) {
            if (PROP_VM.equals(dp.getName())) { // VM MORef
                hostVMs = getVmSet(dp);
            } else if (PROP_NAME.equals(dp.getName())) {
                name = dp.getVal().toString();
                if (log.isDebugEnabled()) {
                    log.debug("Process " + key + ": " + name);
                }
            }
        }

        // A host without the VM property is not recorded at all.
        if (hostVMs == null) {
            log.warn(key + " hosts not provided");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(key + " vms=" + hostVMs);
        }

        // The name is null if the result had no name property.
        HostInfo host = new HostInfo(key, name);
        Map<String, HostNicInfo> vnicMap = host.getVnicMap();

        for (DynamicProperty dp: oc.getPropSet()) {
            switch (dp.getName()) {
                case PROP_VNIC: // vNIC
                    // The cast assumes the vSphere array type; any other value type would throw
                    // ClassCastException.
                    ArrayOfHostVirtualNic vnics = (ArrayOfHostVirtualNic)dp.getVal();
                    if (vnics != null && CollectionUtils.isNotEmpty(vnics.getHostVirtualNic())) {
                        for (HostVirtualNic nic: vnics.getHostVirtualNic()) {
                            HostNicInfo vnicInf = processVNIC(nic, hostVMs);
                            if (vnicInf != null) {
                                // build vnic dictionary
                                HostNicInfo prevVnicInf = vnicMap.put(vnicInf.getPortKey(), vnicInf);
                                // With a duplicate port key, the later vNIC replaces the earlier
                                // one in the map.
                                if (prevVnicInf != null) {
                                    log.warn("Host " + key + " duplicate vnic port key " + vnicInf.getPortKey());
                                }
                            }
                        }
                    }
                    break;
                case PROP_PNIC: // pNIC
                    ArrayOfPhysicalNic pnics = (ArrayOfPhysicalNic)dp.getVal();
                    if (pnics != null && CollectionUtils.isNotEmpty(pnics.getPhysicalNic())) {
                        for (PhysicalNic nic: pnics.getPhysicalNic()) {
                            // processPNIC returns null for NICs without a link speed, so those are
                            // left out.
                            HostNicInfo pnicInf = processPNIC(nic);
                            if (pnicInf != null) {
                                host.getOtherNicList().add(pnicInf);
                            }
                        }
                    }
                    break;
            }
        }

        // build host dictionary
        hostInfoMap.put(host.getId(), host);
    }

    /**
     * Returns a HostNicInfo only for a vNIC on a distributed port that has a portgroup key.
     * Standard-switch vNICs return null but still update VM host IPs and the vmk0 IP. This method
     * changes shared VMInfo objects as a side effect.
     */
    private HostNicInfo processVNIC(HostVirtualNic nic, Set<String> hostVMs) {
        // Without a spec or IP config nothing is updated, not even the vmk0 IP.
        if (nic.getSpec() == null || nic.getSpec().getIp() == null) {
            return null;
        }

        HostNicInfo vnicInf = null;
        String hostIP = nic.getSpec().getIp().getIpAddress();
        if (nic.getSpec().getDistributedVirtualPort() != null) {
            // distributed port, VDS vnic
            String vdsPgKey = nic.getSpec().getDistributedVirtualPort().getPortgroupKey();
            // A distributed port without a portgroup key returns before the vmk0 step.
            if (vdsPgKey == null) {
                return null;
            }

            // create hostVnic and update its content
            vnicInf = new HostNicInfo();
            vnicInf.setId(nic.getKey());
            vnicInf.setDevice(nic.getDevice());
            vnicInf.setIpAddress(nic.getSpec().getIp().getIpAddress());
            vnicInf.setPortKey(nic.getSpec().getDistributedVirtualPort().getPortKey());
            vnicInf.setPortGroupId(vdsPgKey);

            // check VM relation
            Collection<VMInfo> portGroupVMs = vdsPortGroupVmMap.get(vdsPgKey);
            // Passes updateIfSet=true, so a VDS vNIC replaces a VM-level host IP already set by
            // another vNIC.
            setHostIp(hostVMs, portGroupVMs, vdsPgKey, nic.getSpec().getIp(), true);

            // set VXLAN IP
            if (VXLAN.equals(nic.getSpec().getNetStackInstanceKey())) {
                // Each NIC of each VM on this host that sits on a VXLAN port group of a VDS that
                // contains this vNIC's port group gets this vNIC's IP as its VXLAN IP.
                for (String vmId: hostVMs) {
                    VMInfo vm = vmMap.get(vmId);
                    for (VMNicInfo vmNicInfo : vm.getIpNicSet()) {
                        if (vmNicInfo != null && vmNicInfo.getPortGroup() != null) {
                            VdsPortGroup pg = vmNicInfo.getPortGroup();
                            if (pg.isVxlan() && pg.getVds() != null &&
                                pg.getVds().getPortGroups().contains(vdsPgKey)) {
                                vmNicInfo.setVxlanIP(hostIP);
                                if (log.isTraceEnabled()) {
                                    log.trace(nic.getKey() + " " + vm.getId() +
                                        " vm-ip=" + vmNicInfo.getIpAddress() + " vxlan-ip=" + hostIP);
                                }
                            }
                        }
                    }
                }
            }

            if (log.isTraceEnabled()) {
                log.trace(nic.getKey() + " net-stack-inst-key=" + nic.getSpec().getNetStackInstanceKey() +
                    " pg=" + vdsPgKey +
                    " host-ip=" + hostIP + "/" + nic.getSpec().getIp().getSubnetMask());
            }
        } else if (nic.getSpec().getPortgroup() != null) {
            // standard switch
            String vSwitchPortGroup = nic.getSpec().getPortgroup();
            Collection<VMInfo> portGroupVMs = portGroupVmMap.get(vSwitchPortGroup);
            // Passes updateIfSet=false, so a standard-switch vNIC never overrides a VM-level host
            // IP that is already set.
            setHostIp(hostVMs, portGroupVMs, vSwitchPortGroup, nic.getSpec().getIp(), false);

            if (log.isTraceEnabled()) {
                log.trace(nic.getKey() + " dev=" + nic.getDevice() + " pg=" + vSwitchPortGroup +
                    " host-ip=" + hostIP + "/" + nic.getSpec().getIp().getSubnetMask());
            }
        }

        // set vmk0 IP for all VMs of the host
        if (DEFAULT_DEVICE.equals(nic.getDevice())) {
            // Applied to every VM on the host, whatever port group the VM uses.
            for (String vmId: hostVMs) {
                VMInfo vm = vmMap.get(vmId);
                vm.setVmk0IP(hostIP);
            }
        }

        // Stays null for standard-switch vNICs.
        return vnicInf;
    }

    private void setHostIp(Set<String> hostVMs, Collection<VMInfo> portGroupVMs, String pgKey, HostIpConfig hostIpConf, boolean updateIfSet) {
        if (CollectionUtils.isNotEmpty(portGroupVMs)) {
            for (VMInfo vm: portGroupVMs) {
                // Port groups span hosts, so VMs running elsewhere are skipped.
                if (!hostVMs.contains(vm.getId())) {
                    // VM is running on other host
                    continue;
                }

                // VM is assigned to vnic port group
                for (VMNicInfo vmNicInfo: vm.getIpNicSet()) {
                    if (vmNicInfo == null) {
                        continue;
                    }
                    // A NIC with a port group is on a VDS; without one it is treated as a
                    // standard-switch NIC.
                    if (vmNicInfo.getPortGroup() != null) {
                        // vm nic is assigned to VDS port group
                        if (vmNicInfo.getPortGroup().getId().equals(pgKey) ||
                            vmNicInfo.getPortGroup().getName().equals(pgKey)) {
                            // set host IP for VDS flow
                            vmNicInfo.setHostIP(hostIpConf.getIpAddress());
                        } else {
                            // VM nic is assigned to different PG
                            continue;
                        }
                    } else {
                        // vm nic is assigned to vSwitch port group
                        if (vmNicInfo.getNetwork() != null && vmNicInfo.getNetwork().equals(pgKey)) {
                            // set host IP for vSwitch flow
                            vmNicInfo.setHostIP(hostIpConf.getIpAddress());
                        } else {
                            // VM nic is assigned to different PG
                            continue;
                        }
                    }
                    // both PG types match here
                    if (log.isTraceEnabled()) {
                        log.trace(vm.getId() + " vm-ip=" + vmNicInfo.getIpAddress() + " host-ip=" + hostIpConf.getIpAddress());
                    }
                }

                // The warning fires whenever a host IP already exists, including when updateIfSet
                // then replaces it.
                if (vm.getHostIP() != null) {
                    // host IP already set, replaced only when updateIfSet is requested
                    log.warn("VM " + vm.getId() + " " + vm.getName() +
                            " is assigned to several host vnics: " + vm.getHostIP() + " and " + hostIpConf.getIpAddress());
                    if (updateIfSet) {
                        vm.setHostIP(hostIpConf.getIpAddress());
                    }
                } else {
                    vm.setHostIP(hostIpConf.getIpAddress());
                }
                if (log.isTraceEnabled()) {
                    log.trace(vm.getId() + " default-host-ip=" + vm.getHostIP());
                }
            }
        }
    }

    /**
     * Returns null when link speed is absent; otherwise copies id, device, speed and duplex.
     */
    private HostNicInfo processPNIC(PhysicalNic nic) {
        HostNicInfo nicInf = null;
        if (nic.getLinkSpeed() != null) {
            nicInf = new HostNicInfo();
            nicInf.setId(nic.getKey());
            nicInf.setDevice(nic.getDevice());
            nicInf.setSpeedMb(nic.getLinkSpeed().getSpeedMb());
            nicInf.setDuplex(nic.getLinkSpeed().isDuplex());
        }
        return nicInf;
    }

    @Override
    public String getType() {
        // Managed object type whose results this processor expects.
        return "HostSystem";
    }

    @Override
    public String[] getProperties() {
        // Lists exactly the properties that process reads.
        return new String[] {
            PROP_NAME,
            PROP_VM,
            PROP_VNIC,
            PROP_PNIC
        };
    }
}
