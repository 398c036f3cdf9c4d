package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

public class VdsContextWithBacking {

    private String backingType;

    private String backingValue;

    public VdsContextWithBacking() {
    }

    /**
     * Get the backingType value.
     */
    public String getBackingType() {
        return backingType;
    }

    /**
     * Set the backingType value.
     */
    public void setBackingType(String value) {
        this.backingType = value;
    }

    /**
     * Get the backingValue value.
     */
    public String getBackingValue() {
        return backingValue;
    }

    /**
     * Set the backingValue value.
     */
    public void setBackingValue(String value) {
        this.backingValue = value;
    }
}
