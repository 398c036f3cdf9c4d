/*
 * Turns property-collector results for virtual machines into VMInfo records and indexes them by
 * network. Each process call handles one ObjectContent, reading the properties listed by
 * getProperties. It gathers guest-reported IP addresses per NIC device and the distributed-port
 * backing of each Ethernet device. matchPortGroups then joins the two on the device key. Results
 * build up across calls in three maps: vmMap by VM id, portGroupVmMap by guest network name, and
 * vdsPortGroupVmMap by distributed port group id. The getters hand out these same maps, so callers
 * see later additions.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.AddressType;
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
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class VMResultsProcessor extends RetrieveResultProcessor {
    private static final String PROP_UUID = "config.instanceUuid";
    private static final String PROP_DEV = "config.hardware.device";
    private static final String PROP_GUEST_NET = "guest.net";
    private static final String PROP_NETWORK = "network";
    private static final String PROP_POWER_STATE = "runtime.powerState";
    /**
     * Insertion-ordered, so VMs come out in the order they were processed. A later result with the
     * same id replaces the earlier entry but keeps its position.
     */
    private final Map<String, VMInfo> vmMap = new LinkedHashMap<>();
    /**
     * Keyed by the value of each DistributedVirtualPortgroup reference in the network property. A
     * VM is added once per such reference.
     */
    private final Map<String, Collection<VMInfo>> vdsPortGroupVmMap = new HashMap<>();
    /**
     * Keyed by guest NIC network name, with one add per qualifying guest NIC. A VM with two NICs
     * on the same network is therefore listed twice under that key.
     */
    private final Map<String, Collection<VMInfo>> portGroupVmMap = new HashMap<>();
    /**
     * Used by name while reading guest.net and by id in matchPortGroups, so process needs it
     * non-null.
     */
    private final IPortGroupProvider portGroupProvider;

    public VMResultsProcessor(IPortGroupProvider portGroupProvider, Log log) {
        super(log);
        this.portGroupProvider = portGroupProvider;
    }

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
        // The VM id is the managed object reference value. NIC addresses and device backings are
        // collected into per-call holders and joined only after the loop, so matching works in
        // whatever order guest.net and config.hardware.device appear in the property set.
        VMInfo vm = new VMInfo(oc.getObj().getValue());
        Collection<VMNicInfo> vNicList = new ArrayList<>();
        Map<Integer, VDevice> vDeviceMap = new HashMap<>();
        for (DynamicProperty dp : oc.getPropSet()) {
            switch (dp.getName()) {
                case PROP_UUID:
                    vm.setUuid((String) dp.getVal());
                    break;
                case PROP_GUEST_NET:
                    ArrayOfGuestNicInfo net = (ArrayOfGuestNicInfo) dp.getVal();
                    if (net != null && CollectionUtils.isNotEmpty(net.getGuestNicInfo())) {
                        for (GuestNicInfo nicInfo : net.getGuestNicInfo()) {
                            // Both values are required: the network name becomes the
                            // portGroupVmMap key, and the device id is the join key for
                            // matchPortGroups.
                            if (!StringUtils.isEmpty(nicInfo.getNetwork()) && nicInfo.getDeviceConfigId() >= 0) {
                                // This name-based port group is only a first guess;
                                // matchPortGroups replaces it when the device backing leads to a
                                // port group the provider knows by id.
                                VdsPortGroup pg = portGroupProvider.getPortGroup(nicInfo.getNetwork());
                                // Structured ipConfig is preferred because it also carries the
                                // prefix length, which the trace shows. Otherwise the flat
                                // ipAddress list is used, without prefixes.
                                if (nicInfo.getIpConfig() != null) {
                                    for (NetIpConfigInfoIpAddress addr : nicInfo.getIpConfig().getIpAddress()) {
                                        addIPAddress(vNicList, pg, addr.getIpAddress(), nicInfo.getDeviceConfigId(), nicInfo.isConnected());
                                        if (log.isTraceEnabled()) {
                                            log.trace(vm.getId() + " device=" + nicInfo.getDeviceConfigId() + " ip=" + addr.getIpAddress() + '/' + addr.getPrefixLength() +
                                                    " mac=" + nicInfo.getMacAddress() + " network=" + nicInfo.getNetwork() + " connected=" + nicInfo.isConnected());
                                        }
                                    }
                                } else if (CollectionUtils.isNotEmpty(nicInfo.getIpAddress())) {
                                    for (String ip : nicInfo.getIpAddress()) {
                                        addIPAddress(vNicList, pg, ip, nicInfo.getDeviceConfigId(), nicInfo.isConnected());
                                    }
                                    if (log.isTraceEnabled()) {
                                        log.trace(vm.getId() + " device=" + nicInfo.getDeviceConfigId() +
                                                " ips=" + nicInfo.getIpAddress() + " network=" + nicInfo.getNetwork() + " connected=" + nicInfo.isConnected());
                                    }
                                } else if (!nicInfo.isConnected()) {
                                    continue; // disconnected nic without addresses is skipped
                                }
                                // A connected NIC with no addresses still registers the VM under
                                // its network. Only disconnected NICs without addresses skip this.
                                putToVmMap(portGroupVmMap, nicInfo.getNetwork(), vm);
                            } else {
                                log.trace("Network and deviceConfigId are missed");
                            }
                        }
                    }
                    break;
                case PROP_NETWORK:
                    ArrayOfManagedObjectReference references = (ArrayOfManagedObjectReference) dp.getVal();
                    if (references != null && CollectionUtils.isNotEmpty(references.getManagedObjectReference())) {
                        for (ManagedObjectReference ref : references.getManagedObjectReference()) {
                            // Only distributed port groups are indexed here; other network
                            // references are ignored and show up only through guest NIC network
                            // names.
                            if ("DistributedVirtualPortgroup".equals(ref.getType())) {
                                putToVmMap(vdsPortGroupVmMap, ref.getValue(), vm);
                            }
                        }
                    }
                    break;
                case PROP_POWER_STATE:
                    // The cast passes a null value through unchanged, so the power state can end
                    // up null.
                    VirtualMachinePowerState state = (VirtualMachinePowerState) dp.getVal();
                    vm.setPowerState(state);
                    break;
                case PROP_DEV:
                    ArrayOfVirtualDevice devices = (ArrayOfVirtualDevice) dp.getVal();
                    if (devices != null && CollectionUtils.isNotEmpty(devices.getVirtualDevice())) {
                        for (VirtualDevice dev : devices.getVirtualDevice()) {
                            if (log.isTraceEnabled() && dev instanceof VirtualEthernetCard) {
                                VirtualEthernetCard vec = (VirtualEthernetCard) dev;
                                log.trace(vm.getId() + " device=" + vec.getKey() + " mac=" + vec.getMacAddress());
                            }
                            // Only devices backed by a distributed virtual port are recorded.
                            // Their device key is what guest NICs report as deviceConfigId, which
                            // lets the two be matched later.
                            if (dev.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                                DistributedVirtualSwitchPortConnection port = ((VirtualEthernetCardDistributedVirtualPortBackingInfo) dev.getBacking()).getPort();
                                VDevice vDev = new VDevice(dev.getKey(), port.getPortKey(), port.getPortgroupKey());
                                vDeviceMap.put(dev.getKey(), vDev);
                                if (log.isTraceEnabled()) {
                                    log.trace(vm.getId() + " device=" + dev.getKey() + " pg=" + port.getPortgroupKey() + " pk=" + port.getPortKey());
                                }
                            }
                        }
                    }
                    break;
                case "name":
                    vm.setName((String) dp.getVal());
                    break;
                // Property names with no case are logged and skipped, not treated as errors.
                default:
                    log.warn("Unexpected property: " + dp.getName());
            }
        }
        // Matching has to follow the loop so both the NIC list and the device map are complete.
        // The VM is stored only after its NIC set is filled.
        matchPortGroups(vm, vNicList, vDeviceMap);
        vmMap.put(vm.getId(), vm);
        if (log.isDebugEnabled()) {
            log.debug("Process " + vm.getId() + " uuid=" + vm.getUuid() + " name=" + vm.getName());
            log.debug(vm.getId() + ' ' + vm.getPowerState());
        }
        // An empty NIC set means no guest address survived filtering and de-duplication; the
        // message puts this down to missing guest tools.
        if (vm.getIpNicSet().isEmpty()) {
            log.info(vm.getName() + ": vmware tools is not installed, IP addresses are unknown");
        }
    }

    /**
     * Drops addresses that AddressType.getType cannot classify (it returns null) and any negative
     * device id. The pg argument is the provisional port group matched by network name.
     */
    private void addIPAddress(Collection<VMNicInfo> vNicList, VdsPortGroup pg, String ip, int deviceId, boolean connected) {
        AddressType type = AddressType.getType(ip);
        if (type != null && deviceId >= 0) {
            VMNicInfo nicInf = new VMNicInfo(ip, type, deviceId, pg);
            nicInf.setConnected(connected);
            vNicList.add(nicInf);
        }
    }

    /**
     * The map parameter shadows the vmMap field, so this fills whichever index is passed in. The
     * list is created on first use of a key and is never de-duplicated.
     */
    private void putToVmMap(Map<String, Collection<VMInfo>> vmMap, String key, VMInfo vm) {
        Collection<VMInfo> vmList = vmMap.get(key);
        if (vmList == null) {
            vmList = new ArrayList<>();
            vmMap.put(key, vmList);
        }
        vmList.add(vm);
        if (log.isTraceEnabled()) {
            log.trace(vm.getId() + " network=" + key);
        }
    }

    /**
     * Two passes. First, each NIC whose device id matches a distributed-port device gets that port
     * key, and gets the port group the provider resolves from the backing's port group key when
     * one is found. Second, NICs that VMNicInfo.equals treats as equal are collapsed. The first
     * one is kept unless a later one is connected and has a port group. Example: if the same
     * address is reported on a disconnected NIC and then on a connected NIC with a port group, the
     * connected one wins.
     */
    private void matchPortGroups(VMInfo vm, Collection<VMNicInfo> vNicList, Map<Integer, VDevice> vDeviceMap) {
        for (VMNicInfo nic : vNicList) {
            VDevice vDev = vDeviceMap.get(nic.getDeviceId());
            if (vDev != null) {
                nic.setPortKey(vDev.getPortKey());
                VdsPortGroup pg = portGroupProvider.getPortGroupByID(vDev.getPortGroupKey());
                if (pg != null) {
                    nic.setPortGroup(pg);
                    if (log.isTraceEnabled()) {
                        log.trace(vm.getId() + " ip=" + nic.getIp() + " pg=" + pg.getId());
                    }
                }
            }
        }
        Map<VMNicInfo, VMNicInfo> nicMap = new LinkedHashMap<>(vNicList.size());
        for (VMNicInfo nic : vNicList) {
            // && binds tighter than ||, so the condition reads: key not seen yet, or (connected
            // and has port group). A replacing put keeps the entry's original position in the
            // LinkedHashMap.
            if (!nicMap.containsKey(nic) || nic.isConnected() && nic.getPortGroup() != null) {
                nicMap.put(nic, nic);
            }
        }
        // Copying the values into a LinkedHashSet keeps the first-seen order of the NICs.
        Set<VMNicInfo> nicSet = new LinkedHashSet<>(nicMap.values());
        vm.setIpNicSet(nicSet);
    }

    @Override
    public String getType() {
        // The managed object type whose instances this processor is fed.
        return "VirtualMachine";
    }

    @Override
    public String[] getProperties() {
        // Every name here must have a matching case in process; a name added here without one only
        // produces the unexpected-property warning.
        return new String[]{"name", PROP_UUID, PROP_GUEST_NET, PROP_NETWORK, PROP_POWER_STATE, PROP_DEV};
    }
}
