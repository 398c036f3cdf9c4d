package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "WaitOptions")
public class WaitOptions {
    protected Integer maxWaitSeconds;
    protected Integer maxObjectUpdates;

    public Integer getMaxWaitSeconds() {
        return maxWaitSeconds;
    }

    public void setMaxWaitSeconds(Integer value) {
        this.maxWaitSeconds = value;
    }

    public Integer getMaxObjectUpdates() {
        return maxObjectUpdates;
    }

    public void setMaxObjectUpdates(Integer value) {
        this.maxObjectUpdates = value;
    }
}
