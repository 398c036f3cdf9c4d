/*
 * Holds a network security group's id, name, region and resource group, each filled through its
 * own setter. Only the id has a getter, and toString writes all four fields, nulls included, for
 * log lines.
 */
package com.lanvovel.updater.agent.azure.entity;

/**
 * Network security group.
 */
public class Nsg {

    private String id;
    private String name;
    private String region;
    private String resourceGroupName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setResourceGroupName(String resourceGroupName) {
        this.resourceGroupName = resourceGroupName;
    }

    @Override
    public String toString() {
        return "Nsg{id=" + id + " name=" + name + " region=" + region + " resourceGroupName=" + resourceGroupName + '}';
    }
}
