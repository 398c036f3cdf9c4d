/*
 * Processes HostSystem objects returned by a property retrieval and copies each host's network
 * addresses onto VMInfo objects already held in maps supplied by the caller. For each host it
 * first collects the ids of the VMs it runs, skips hosts without that property, then walks every
 * host virtual NIC. A NIC on a distributed port matches VMs through vdsPortGroupVmMap by port
 * group key; a NIC on a standard switch matches through portGroupVmMap by port group name.
 * Matching VMs and their NICs get the host IP. A NIC on the vxlan network stack also sets VXLAN
 * IPs, and the vmk0 NIC sets the vmk0 IP of every VM on the host. The maps must already be filled,
 * since results are written into the VMInfo objects they hold.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.ObjectContent;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

/**
 * Parser for host properties
 * 
 */
public class HostResultProcessor extends RetrieveResultProcessor {
    /**
     * These are the property paths requested for each host, plus the net stack key and device name
     * that trigger the VXLAN and vmk0 handling.
     */
    private static final String PROP_VM = "vm";  // VMs of the host managed obj
    private static final String PROP_VNIC = "config.network.vnic";  // virtual nics of the host managed obj
    private static final String VXLAN = "vxlan";  // HostVirtualNicSpec.netStackInstanceKey
    private static final String DEFAULT_DEVICE = "vmk0";  // A default host virtual nic
    
    private final Map<String, VMInfo> vmMap;
    private final Map<String, Collection<VMInfo>> vdsPortGroupVmMap;
    private final Map<String, Collection<VMInfo>> portGroupVmMap;

    public HostResultProcessor(Map<String, VMInfo> vmMap, 
    		Map<String, Collection<VMInfo>> vdsPortGroupVmMap, 
    		Map<String, Collection<VMInfo>> 
    		portGroupVmMap, 
    		Log log) {
    	
        super(log);
        this.vmMap = vmMap;
        this.vdsPortGroupVmMap = vdsPortGroupVmMap;
        this.portGroupVmMap = portGroupVmMap;
    }

	/**
	 * Makes two passes over the property set: the VM list is collected first, so the NIC pass
	 * works wherever "vm" appears among the returned properties.
	 */
	@Override
    public void process(ObjectContent oc) {
    	Set<String> hostVMs = null;  // all vms configured at this host
        String key = oc.getObj().getValue(); 

        // get list of hosted VMs first
        for (DynamicProperty dp : oc.getPropSet()) {
            if (PROP_VM.equals(dp.getName())) {
            	hostVMs = getVmSet(dp);
            } else if ("name".equals(dp.getName()) && log.isDebugEnabled()) {
                log.debug("Process " + key + ": " + dp.getVal());
            }
        }
        
        // we don't process hosts without vms
        if (hostVMs == null) {
        	log.warn(key + " hosts not provided");
        	return;
        }

        if (log.isDebugEnabled())
        	log.debug(key + " vms=" + hostVMs);

    	for (DynamicProperty dp : oc.getPropSet()) {
    		if (PROP_VNIC.equals(dp.getName())) {
    			// A host may report no NIC array or an empty one; both leave every VM untouched.
    			ArrayOfHostVirtualNic vnics = (ArrayOfHostVirtualNic) dp.getVal();
    			if (vnics != null && CollectionUtils.isNotEmpty(vnics.getHostVirtualNic())) {
    	    		for (HostVirtualNic nic: vnics.getHostVirtualNic()) {
    	    			processVNIC(nic, hostVMs);
    	    		}
    			}
    		}
    	}
    }
    
    /**
     * NICs without a spec or IP config are ignored entirely, including for vmk0.
     */
    private void processVNIC(HostVirtualNic nic, Set<String> hostVMs) { 
    	if (nic.getSpec() != null && nic.getSpec().getIp() != null) {
        	String hostIP = nic.getSpec().getIp().getIpAddress();
        	
        	if (nic.getSpec().getDistributedVirtualPort() != null) {
        		// === Distributed Virtual Switch ===
            	String vdsPgKey = nic.getSpec().getDistributedVirtualPort().getPortgroupKey();
            	if (vdsPgKey == null)
            		return; // cannot process port-group
            	
            	// The lookup may return null when no VM uses this port group; setHostIp then does
            	// nothing.
            	Collection<VMInfo> portGroupVMs = vdsPortGroupVmMap.get(vdsPgKey);
            	// With updateIfSet true, an address from a distributed port replaces a host IP the
            	// VM already had.
            	setHostIp(hostVMs, portGroupVMs, vdsPgKey, nic.getSpec().getIp(), true);
            	// Handle VXLAN config
            	if (VXLAN.equals(nic.getSpec().getNetStackInstanceKey())) {
            		for (String vmId: hostVMs) {
            			VMInfo vm = vmMap.get(vmId);
            			for (VMNicInfo vmNicInfo: vm.getIpNicSet()) {
            				if (vmNicInfo != null && vmNicInfo.getPortGroup() != null) {
            					VdsPortGroup pg = vmNicInfo.getPortGroup();
            					if (pg.isVxlan() && pg.getVds() != null && pg.getVds().getPortGroups().contains(vdsPgKey)) {
            						// Set VXLAN ip
            						vmNicInfo.setVxlanIP(hostIP);
            						if (log.isTraceEnabled())
            							log.trace(nic.getKey() + ' ' + vm.getId() + " vm-ip=" + vmNicInfo.getIp() + " vxlan-ip=" + hostIP);
            					}
            				}
            			}
            		}
            	}
            	
            	if (log.isTraceEnabled())
            		log.trace(nic.getKey() + " net-stack-inst-key=" + nic.getSpec().getNetStackInstanceKey() + " pg=" + vdsPgKey + " host-ip=" + hostIP + '/' + nic.getSpec().getIp().getSubnetMask());
        	} else if (nic.getSpec().getPortgroup() != null) {
        		// === vSphere switch ===
        		String vSwitchPortGroup = nic.getSpec().getPortgroup();
            	Collection<VMInfo> portGroupVMs = portGroupVmMap.get(vSwitchPortGroup);
            	// With updateIfSet false, a standard-switch address does not replace a host IP the
            	// VM already has.
            	setHostIp(hostVMs, portGroupVMs, vSwitchPortGroup, nic.getSpec().getIp(), false);
            	
            	if (log.isTraceEnabled())
            		log.trace(nic.getKey() + " dev=" + nic.getDevice() + " pg=" + vSwitchPortGroup + " host-ip=" + hostIP + '/' + nic.getSpec().getIp().getSubnetMask());
        	}
        	
        	// Applies to every VM on the host, whatever its port group.
        	if (DEFAULT_DEVICE.equals(nic.getDevice())) {
        		for (String vmId: hostVMs) {
        			VMInfo vm = vmMap.get(vmId);
    				vm.setVmk0IP(hostIP);
        		}
        	}
    	}
    }

    /**
     * Visits only VMs that are both on the port group and on this host. A VM NIC matches when its
     * port group id or name equals pgKey, since distributed keys are ids and standard port groups
     * are named. The VM-level host IP is set even when none of its NICs matched. Example: a VM
     * that got address A from a standard switch and then meets a distributed NIC with B logs a
     * warning and takes B; in the reverse order it keeps the distributed address.
     */
    private void setHostIp(Set<String> hostVMs, Collection<VMInfo> portGroupVMs, String pgKey, HostIpConfig hostIpConf, boolean updateIfSet) {
    	if (CollectionUtils.isNotEmpty(portGroupVMs)) {
    		for (VMInfo vm: portGroupVMs) {
    			if (hostVMs.contains(vm.getId())) {
    				for (VMNicInfo vmNicInfo: vm.getIpNicSet()) {
    					if (vmNicInfo != null && vmNicInfo.getPortGroup() != null) {
    						if (vmNicInfo.getPortGroup().getId().equals(pgKey) || vmNicInfo.getPortGroup().getName().equals(pgKey)) {
    							vmNicInfo.setHostIP(hostIpConf.getIpAddress());
    							if (log.isTraceEnabled())
    								log.trace(vm.getId() + " vm-ip=" + vmNicInfo.getIp() + " host-ip=" + hostIpConf.getIpAddress());
    						}
    					}
    				}
    				
    				// The warning is logged whenever a host IP is already set, even if it equals
    				// the new address.
    				if (vm.getHostIP() != null) {
    					log.warn("VM " + vm.getId() + ' ' + vm.getName() + " is assigned to several host vnics: " + vm.getHostIP() + " and " + hostIpConf.getIpAddress());
    					if (updateIfSet)
    						vm.setHostIP(hostIpConf.getIpAddress());
    				} else {
    					vm.setHostIP(hostIpConf.getIpAddress());
    				}
    				
    				if (log.isTraceEnabled())
    					log.trace(vm.getId() + " default-host-ip=" + vm.getHostIP());
    			}
    		}
    	}
    }
    
    @Override
    public String getType() {
        // This type and the properties below form the filter spec that retrieveProperties builds;
        // "name" is used only for debug output.
        return "HostSystem";
    }

    @Override
    public String[] getProperties() {
        return new String[] { "name", PROP_VM, PROP_VNIC };
    }
}
