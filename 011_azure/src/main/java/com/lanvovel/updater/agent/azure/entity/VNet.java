/*
 * Describes one virtual network. Its descriptive fields and resource hash are fixed at
 * construction. The exporter address, interface count and version can be changed afterwards
 * through setters. toString prints the exporter address in dotted form through InetAddressUtils.
 */
package com.lanvovel.updater.agent.azure.entity;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.azure.AzureAgentUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class VNet {

    /** VNet resource id. */
    private final String id;

    private final String name;

    private final String region;

    private final String resourceGroupName;

    private final String subscriptionId;

    /**
     * Held in an AtomicInteger, so a set from one thread is seen by a later get from another. It
     * is 0 until set.
     */
    private final AtomicInteger exporterIPv4 = new AtomicInteger();

    private final long hash;

    /**
     * A plain int, changed only through setIfCount and incrementIfCount.
     */
    private int ifCount;

    private int version;

    public VNet(String id, String name, String region, String resourceGroupName, String subscriptionId) {
        // Lowercased, so a null id throws NullPointerException here, before the hash is computed.
        this.id = id.toLowerCase();
        this.name = name;
        this.region = region;
        this.resourceGroupName = resourceGroupName;
        this.subscriptionId = subscriptionId;
        // Computed once through AzureAgentUtils.getResourceHash. Later changes to other fields
        // never recompute it.
        this.hash = AzureAgentUtils.getResourceHash(id);
    }

    public String getId() {
        return id;
    }

    public long getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public int getExporterIPv4() {
        return exporterIPv4.get();
    }

    public void setExporterIPv4(int exporterIPv4) {
        this.exporterIPv4.set(exporterIPv4);
    }

    public int getIfCount() {
        return ifCount;
    }

    public void setIfCount(int ifCount) {
        this.ifCount = ifCount;
    }

    /**
     * Adds one per call. Use setIfCount to restart the count from a chosen value.
     */
    public void incrementIfCount() {
        this.ifCount++;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Prints every descriptive field, but not ifCount or version.
        return "VNet{" +
                "id=" + id +
                " hash=" + hash +
                " name=" + name +
                " region=" + region +
                " resourceGroupName=" + resourceGroupName +
                " subscriptionId=" + subscriptionId +
                " exporterIPv4=" + InetAddressUtils.ip4ToString(exporterIPv4.get()) +
                '}';
    }

}
