/*
 * Turns vSphere property results for VirtualMachine objects into VMInfo records, one per call to
 * process, and indexes them by network. process reads each returned property, gathering
 * guest-reported addresses into VMNicInfo entries and ethernet cards into VDevice entries keyed by
 * device key; matchPortGroups then joins the two by device id and resolves port groups through the
 * IPortGroupProvider. Results build up across calls in three maps: VMs by managed object id, VMs
 * per distributed port group key taken from the network property, and VMs per network name
 * reported by guest NICs or device backings. getType and getProperties name the object type and
 * property paths handled, and the property names match the switch cases in process.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VDevice;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetIpConfigInfoIpAddress;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class VMResultsProcessor extends RetrieveResultProcessor {
    private static final String PROP_UUID = "config.instanceUuid";
    private static final String PROP_SMBIOS_UUID = "config.uuid";
    private static final String PROP_DEV = "config.hardware.device";
    private static final String PROP_GUEST_NET = "guest.net";
    private static final String PROP_NETWORK = "network";
    private static final String PROP_POWER_STATE = "runtime.powerState";

    /**
     * Insertion-ordered so VMs come back in processing order; a second result with the same id
     * replaces the earlier VMInfo.
     */
    private final Map<String, VMInfo> vmMap = new LinkedHashMap<String, VMInfo>();
    /**
     * Keyed by the value of each DistributedVirtualPortgroup reference in the VM's network
     * property; each value is a LinkedHashSet, so a VM is listed at most once per key.
     */
    private final Map<String, Collection<VMInfo>> vdsPortGroupVmMap = new HashMap<String, Collection<VMInfo>>();
    /**
     * Keyed by the network name a guest NIC reports, or by the port group key of a device that has
     * no port key.
     */
    private final Map<String, Collection<VMInfo>> portGroupVmMap = new HashMap<String, Collection<VMInfo>>();
    /**
     * Called without a null check in process and matchPortGroups, so it must be non-null whenever
     * guest NICs or ethernet devices are present.
     */
    private final IPortGroupProvider portGroupProvider;

    public VMResultsProcessor(IPortGroupProvider portGroupProvider, Log log) {
        super(log);
        this.portGroupProvider = portGroupProvider;
    }

    /**
     * These getters hand out the live maps that later process calls keep filling.
     */
    public Map<String, VMInfo> getVmMap() {
        return vmMap;
    }

    public Map<String, Collection<VMInfo>> getVdsPortGroupVmMap() {
        return vdsPortGroupVmMap;
    }

    public Map<String, Collection<VMInfo>> getPortGroupVmMap() {
        return portGroupVmMap;
    }

    @Override
    public void process(ObjectContent oc) {
        // The VM is keyed by its managed object reference value, which becomes the key in vmMap.
        VMInfo vm = new VMInfo(oc.getObj().getValue());

        Collection<VMNicInfo> vNicList = new ArrayList<VMNicInfo>();
        // Keyed by device key so matchPortGroups can look up each guest NIC by its deviceConfigId.
        Map<Integer, VDevice> vDeviceMap = new HashMap<Integer, VDevice>();

        // Properties may arrive in any order: power state and name are only read after the loop,
        // so no case depends on another having run first.
        for (DynamicProperty dp : oc.getPropSet()) {
            switch (dp.getName()) {
                case "name":
                    vm.setName((String) dp.getVal());
                    break;
                case PROP_UUID:
                    vm.setUuid((String) dp.getVal());
                    break;
                case PROP_SMBIOS_UUID:
                    // The SMBIOS uuid is only logged, never stored on the VM.
                    log.debug(vm.getId() + " smbios_uuid=" + dp.getVal());
                    break;
                case PROP_GUEST_NET:
                    ArrayOfGuestNicInfo net = (ArrayOfGuestNicInfo) dp.getVal();
                    if (net != null && CollectionUtils.isNotEmpty(net.getGuestNicInfo())) {
                        for (GuestNicInfo nicInfo : net.getGuestNicInfo()) {
                            // Such entries are skipped completely: they add no address and do not
                            // bind the VM to any network.
                            if (StringUtils.isEmpty(nicInfo.getNetwork()) || nicInfo.getDeviceConfigId() < 0) {
                                log.trace("Network and deviceConfigId are missed");
                                continue;
                            }

                            // May resolve to null; the guest-side port group is kept only until
                            // matchPortGroups finds one through the device.
                            VdsPortGroup pg = portGroupProvider.getPortGroup(nicInfo.getNetwork());
                            // The structured ipConfig is preferred; its prefix length only reaches
                            // the trace log, not the VMNicInfo.
                            if (nicInfo.getIpConfig() != null) {
                                //Set up the port group attribute using networkId and dVSwitch id
                                for (NetIpConfigInfoIpAddress addr : nicInfo.getIpConfig().getIpAddress()) {
                                    addIPAddress(vNicList, pg, addr.getIpAddress(), nicInfo);

                                    if (log.isTraceEnabled()) {
                                        log.trace(vm.getId() +
                                                " device=" + nicInfo.getDeviceConfigId() +
                                                " ip=" + addr.getIpAddress() + "/" + addr.getPrefixLength() +
                                                " mac=" + nicInfo.getMacAddress() +
                                                " network=" + nicInfo.getNetwork() +
                                                " connected=" + nicInfo.isConnected()
                                        );
                                    }
                                }
                            } else if (CollectionUtils.isNotEmpty(nicInfo.getIpAddress())) {
                                //some VMs has ip address configured, but not has net prefix (/24, for example)
                                for (String ip : nicInfo.getIpAddress()) {
                                    // Each bare address becomes its own VMNicInfo with the same
                                    // MAC, device id and network.
                                    addIPAddress(vNicList, pg, ip, nicInfo);
                                }

                                if (log.isTraceEnabled()) {
                                    log.trace(vm.getId() +
                                            " device=" + nicInfo.getDeviceConfigId() +
                                            " ips=" + nicInfo.getIpAddress() +
                                            " network=" + nicInfo.getNetwork() +
                                            " connected=" + nicInfo.isConnected()
                                    );
                                }
                            } else if (!nicInfo.isConnected()) {
                                //disconnected nics without ip address don't bind the VM to their network
                                continue;
                            }
                            // Reached when the NIC has addresses or is connected; for example, a
                            // connected NIC with no address still binds the VM to its network,
                            // while a disconnected one without addresses does not.
                            putToVmMap(portGroupVmMap, nicInfo.getNetwork(), vm);
                        }
                    }
                    break;
                case PROP_NETWORK:
                    ArrayOfManagedObjectReference references = (ArrayOfManagedObjectReference) dp.getVal();
                    if (references != null && CollectionUtils.isNotEmpty(references.getManagedObjectReference())) {
                        for (ManagedObjectReference ref : references.getManagedObjectReference()) {
                            // Only distributed port groups are indexed here; standard network
                            // references in this property are ignored.
                            if ("DistributedVirtualPortgroup".equals(ref.getType())) {
                                putToVmMap(vdsPortGroupVmMap, ref.getValue(), vm);
                            }
                        }
                    }
                    break;
                case PROP_POWER_STATE:
                    vm.setPowerState((VirtualMachinePowerState) dp.getVal());
                    break;
                case PROP_DEV:
                    ArrayOfVirtualDevice devices = (ArrayOfVirtualDevice) dp.getVal();
                    if (devices != null && CollectionUtils.isNotEmpty(devices.getVirtualDevice())) {
                        for (VirtualDevice dev : devices.getVirtualDevice()) {
                            // Only ethernet cards are kept; disks, controllers and other devices
                            // are dropped.
                            if (dev instanceof VirtualEthernetCard) {
                                VDevice vDev;
                                String mac = ((VirtualEthernetCard) dev).getMacAddress();

                                if (log.isTraceEnabled()) {
                                    log.trace(vm.getId() + " device=" + dev.getKey() + " mac=" + mac);
                                }

                                // A distributed port backing supplies both a port key and a port
                                // group key; the port connection is read without a null check.
                                if (dev.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                                    DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) dev.getBacking()).getPort();
                                    vDev = new VDevice(dev.getKey(), mac, port.getPortKey(), port.getPortgroupKey());
                                } else {
                                    // For a standard network backing the port group key slot holds
                                    // the network reference value and the port key stays null; any
                                    // other backing leaves both null.
                                    String network = null;
                                    if (dev.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                                        ManagedObjectReference netRef = ((VirtualEthernetCardNetworkBackingInfo) dev.getBacking()).getNetwork();
                                        if (netRef != null) {
                                            network = netRef.getValue();
                                        }
                                    }

                                    vDev = new VDevice(dev.getKey(), mac, null, network);
                                }

                                // Without connectable info the device keeps the connected value
                                // VDevice starts with.
                                if (dev.getConnectable() != null) {
                                    vDev.setConnected(dev.getConnectable().isConnected());
                                }

                                if (log.isTraceEnabled()) {
                                    log.trace(vm.getId() + " device=" + vDev.getId() +
                                            " pg=" + vDev.getPortGroupKey() + " pk=" + vDev.getPortKey());
                                }

                                // A repeated device key would overwrite the earlier device.
                                vDeviceMap.put(dev.getKey(), vDev);
                            }
                        }
                    }
                    break;
                default:
                    // Any property not listed by getProperties is only warned about.
                    log.warn("Unexpected property: " + dp.getName());
            }
        }

        // Ethernet devices with no guest addresses at all is taken as the guest tools being
        // absent; the VM is still processed.
        if (vNicList.isEmpty() && !vDeviceMap.isEmpty()) {
            log.info(vm.getName() + ": vmware tools is not installed, IP addresses are unknown");
        }

        //Pair ip config and devices
        matchPortGroups(vm, vNicList, vDeviceMap);

        // Runs after matchPortGroups because it walks the final NIC set; for example, a connected
        // NIC on a suspended VM is marked link down.
        for (VMNicInfo nic : vm.getIpNicSet()) {
            nic.setLinkUp(nic.isConnected() && vm.getPowerState() == VirtualMachinePowerState.POWERED_ON);
        }

        // Stored only after the NIC set is final, replacing any earlier record for the same id.
        vmMap.put(vm.getId(), vm);

        if (log.isDebugEnabled()) {
            log.debug("Process " + vm.getId() + " uuid=" + vm.getUuid() + " name=" + vm.getName());
            log.debug(vm.getId() + " " + vm.getPowerState());
        }
    }

    /**
     * add ip address from guest nic info, in condition it's valid
     *
     * @param ip      - ip address to add
     * @param nicInfo - guest nic info to extract mac, device id, network and connection state
     */
    private void addIPAddress(Collection<VMNicInfo> vNicList, VdsPortGroup pg, String ip, GuestNicInfo nicInfo) {
        int deviceId = nicInfo.getDeviceConfigId();
        // Repeats the negative deviceConfigId check the caller makes, and also drops empty address
        // strings.
        if (StringUtils.isNotEmpty(ip) && deviceId >= 0) {
            // A failed VMNicInfo construction is logged and that address dropped, so one bad
            // address does not stop the rest of the VM.
            try {
                VMNicInfo nic = new VMNicInfo(nicInfo.getMacAddress(), ip, deviceId, pg);
                nic.setNetwork(nicInfo.getNetwork());
                nic.setConnected(nicInfo.isConnected());
                vNicList.add(nic);
            } catch (Exception e) {
                log.warn("VMNic object build failed: " + e);
            }
        }
    }

    private void putToVmMap(Map<String, Collection<VMInfo>> vmMap, String key, VMInfo vm) {
        // computeIfAbsent creates the set on first use; adding a VM already present has no effect.
        Collection<VMInfo> vmList = vmMap.computeIfAbsent(key, k -> new LinkedHashSet<>());
        vmList.add(vm);

        if (log.isTraceEnabled()) {
            log.trace(vm.getId() + " network=" + key);
        }
    }

    /**
     * Simple one-wayed join of virtual devices and its configuration
     */
    private void matchPortGroups(VMInfo vm, Collection<VMNicInfo> vNicList, Map<Integer, VDevice> vDeviceMap) {
        for (VMNicInfo nic : vNicList) {
            // Joins guest deviceConfigId to device key; guest NICs whose device is not found keep
            // their guest-side port group and get no port key.
            VDevice vDev = vDeviceMap.get(nic.getDeviceId());
            if (vDev != null) {
                vDev.setNicInfo(nic);

                // Copied even when null, as for a standard network backing.
                nic.setPortKey(vDev.getPortKey());

                // The device's port group replaces the guest-resolved one only when the provider
                // knows the key; otherwise the earlier value stays.
                VdsPortGroup pg = portGroupProvider.getPortGroupByID(vDev.getPortGroupKey());
                if (pg != null) {
                    nic.setPortGroup(pg);

                    if (log.isTraceEnabled()) {
                        log.trace(vm.getId() + " ip=" + nic.getIpAddress() + " pg=" + pg.getId());
                    }
                }
            }
        }

        //Find and mark synthetic VM nics
        Set<VMNicInfo> nicSet = new LinkedHashSet<>();
        // For entries equal under VMNicInfo.equals, a later one replaces the kept one only if it
        // is connected and has a port group; remove then add is needed because add alone keeps the
        // existing element, and it moves the entry to the end.
        for (VMNicInfo nic : vNicList) {
            if (nicSet.contains(nic)) {
                //duplicate, remove non connected one or without port group specified
                if (nic.isConnected() && nic.getPortGroup() != null) {
                    nicSet.remove(nic);
                    nicSet.add(nic);
                }
            } else {
                nicSet.add(nic);
            }
        }
        // Each device adds one more entry: a plain record when no guest address matched it, or a
        // synthetic copy with a null address when one did; whether it merges with existing entries
        // depends on VMNicInfo.equals.
        for (VDevice vDev : vDeviceMap.values()) {
            try {
                if (vDev.getNicInfo() == null) {
                    //Device without known ip address
                    VdsPortGroup pg = portGroupProvider.getPortGroupByID(vDev.getPortGroupKey());
                    VMNicInfo nic = new VMNicInfo(
                            vDev.getMacAddress(),
                            null,
                            vDev.getId(),
                            pg
                    );
                    nic.setConnected(vDev.isConnected());
                    nic.setPortKey(vDev.getPortKey());
                    // For a standard network backing this stores the network reference value as
                    // the network name.
                    nic.setNetwork(vDev.getPortGroupKey());
                    nicSet.add(nic);

                    if (log.isTraceEnabled()) {
                        log.trace(vm.getId() + " device with unknown IP: " + vDev.getId());
                    }

                    // device without port key, bind the VM to its network
                    if (vDev.getPortKey() == null && vDev.getPortGroupKey() != null) {
                        putToVmMap(portGroupVmMap, vDev.getPortGroupKey(), vm);
                    }
                } else {
                    //Synthetic record with known device configuration to preserve the information
                    VMNicInfo nic = new VMNicInfo(
                            vDev.getMacAddress(),
                            null,
                            vDev.getId(),
                            vDev.getNicInfo().getPortGroup()
                    );
                    // Copies the state the join placed on the matched guest NIC, so the synthetic
                    // entry carries the resolved port group and port key.
                    nic.setPortKey(vDev.getNicInfo().getPortKey());
                    nic.setNetwork(vDev.getNicInfo().getNetwork());
                    nic.setConnected(vDev.getNicInfo().isConnected());
                    nic.setSynthetic(true);

                    nicSet.add(nic);
                }
            } catch (Exception e) {
                // A failure on one device is logged and the remaining devices are still handled.
                log.warn("Match port groups. VMNic object build field: " + e);
            }
        }

        // Replaces the VM's NIC set wholesale with the deduplicated guest entries plus the device
        // entries.
        vm.setIpNicSet(nicSet);
    }

    @Override
    public String getType() {
        return "VirtualMachine";
    }

    @Override
    public String[] getProperties() {
        // Each name here must match a case in process, or its value is only warned about as
        // unexpected.
        return new String[]{
                "name",
                PROP_UUID,
                PROP_SMBIOS_UUID,
                PROP_GUEST_NET,
                PROP_NETWORK,
                PROP_POWER_STATE,
                PROP_DEV,
        };
    }
}
