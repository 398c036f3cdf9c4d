/*
 * Plain mutable holder for one flow side's project, VM name and zone, network and subnetwork, with
 * a getter and setter per field and null for anything never set.
 */
package com.lanvovel.updater.agent.gcp.entity;

/**
 * The VM and VPC of one side of a flow, as the flow log's src/dest_instance and src/dest_vpc give
 * them.
 */
public class Metadata {

    private String projectId;
    private String vmName;
    private String vmZone;
    /**
     * network and subnetwork are set separately, so a side can carry a network with no subnetwork.
     */
    private String network;
    private String subnetwork;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getVmZone() {
        return vmZone;
    }

    public void setVmZone(String vmZone) {
        this.vmZone = vmZone;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getSubnetwork() {
        return subnetwork;
    }

    public void setSubnetwork(String subnetwork) {
        this.subnetwork = subnetwork;
    }
}
