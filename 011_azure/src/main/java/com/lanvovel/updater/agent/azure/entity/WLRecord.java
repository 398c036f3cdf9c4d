/*
 * Describes one private address of a VM's network interface together with its VM, subscription,
 * resource group, NSG, VNet, subnet and region. The address and its family are fixed by the
 * constructor, and every other field is filled afterwards through setters. The active and
 * duplicate flags can be set and read back by callers. getKey joins the unsigned VNet hash with
 * the address, so the same address in two VNets gives two keys whenever their hashes differ.
 */
package com.lanvovel.updater.agent.azure.entity;

/**
 * One private address of a VM's network interface, for the VM watch lists. The key is the VNet
 * hash with the address, since address spaces of different VNets may overlap.
 */
public class WLRecord {

    private final String ip;
    private final boolean ipv4;
    private String vmName;
    private String subscriptionId;
    private String subscriptionName;
    private String resourceGroupName;
    private String nsgName;
    /**
     * vnetHash stays 0 until setVnetHash runs, so a record whose VNet was never set gets a key
     * starting with "0-".
     */
    private long vnetHash;
    private String vnetName;
    private String subnetName;
    private String region;
    private boolean active;
    private boolean primary;
    private boolean duplicate;

    public WLRecord(String ip, boolean ipv4) {
        this.ip = ip;
        this.ipv4 = ipv4;
    }

    public String getKey() {
        return Long.toUnsignedString(vnetHash) + "-" + ip;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    public void setNsgName(String nsgName) {
        this.nsgName = nsgName;
    }

    public void setVnetHash(long vnetHash) {
        this.vnetHash = vnetHash;
    }

    public void setVnetName(String vnetName) {
        this.vnetName = vnetName;
    }

    public void setSubnetName(String subnetName) {
        this.subnetName = subnetName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public String toString() {
        // The primary flag is not part of this text, while active and duplicate are.
        return "{ip=" + ip + " ipv4=" + ipv4 + " vm='" + vmName + "' subscription=" + subscriptionId + " (" + subscriptionName
                + ") resourceGroup=" + resourceGroupName + " nsg=" + nsgName + " vnet=" + vnetName + " subnet=" + subnetName
                + " region=" + region + " active=" + active + " duplicate=" + duplicate + '}';
    }
}
