/*
 * Type and value of a virtual wire's backing. The REST client keeps the value when the type is
 * portgroup, ignoring case.
 */
package com.lanvovel.updater.agent.netops.vmware.entity;

public class VdsContextWithBacking {
    private String backingType;
    private String backingValue;

    public String getBackingType() {
        return backingType;
    }

    public void setBackingType(String backingType) {
        this.backingType = backingType;
    }

    public String getBackingValue() {
        return backingValue;
    }

    public void setBackingValue(String backingValue) {
        this.backingValue = backingValue;
    }
}
