/*
 * Names of vSphere managed object types, as strings, for VDS, port group, VM and host.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * vCenter vim types.
 */
public interface VMWareType {
    String VDS = "DistributedVirtualSwitch";
    String VDS_PORTGROUP = "DistributedVirtualPortgroup";
    String VM = "VirtualMachine";
    String HOST = "HostSystem";
}
