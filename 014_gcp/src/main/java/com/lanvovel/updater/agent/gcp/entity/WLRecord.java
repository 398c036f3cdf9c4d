/*
 * Describes one instance network address together with its project, instance name, network, subnet
 * id and name, zone and status. All fields except the duplicate flag are fixed at construction.
 * getWLKey combines the subnet id and the address, so the same address in two subnets gives two
 * different keys.
 */
package com.lanvovel.updater.agent.gcp.entity;

public class WLRecord {
    private final String ipAddress;
    private final String projectId;
    private final String instanceName;
    private final String network;
    private final long subnetworkId;
    private final String subnetName;
    private final String zone;
    private final String status;

    /**
     * Starts false and changes only through setDuplicate. Nothing in this class sets it by itself.
     */
    private boolean duplicate = false;

    public WLRecord(
        String ipAddress, String projectId, String instanceName, String network,
        long subnetworkId, String subnetName, String zone, String status
    ) {
        this.ipAddress = ipAddress;
        this.projectId = projectId;
        this.instanceName = instanceName;
        this.network = network;
        this.subnetworkId = subnetworkId;
        this.subnetName = subnetName;
        this.zone = zone;
        this.status = status;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getNetwork() {
        return network;
    }

    public long getSubnetworkId() {
        return subnetworkId;
    }

    public String getSubnetName() {
        return subnetName;
    }

    public String getZone() {
        return zone;
    }

    public String getStatus() {
        return status;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public String getWLKey() {
        return subnetworkId + "-" + ipAddress;
    }

    @Override
    public String toString() {
        // Only the address and the instance name are printed, so two records in different subnets
        // can look identical in logs.
        return  "{ipAddress=" + ipAddress +
                " instanceName='" + instanceName + '\'' +
                '}';
    }
}
