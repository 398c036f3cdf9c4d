package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RetrieveOptions")
public class RetrieveOptions {
    protected Integer maxObjects;

    public Integer getMaxObjects() {
        return maxObjects;
    }

    public void setMaxObjects(Integer value) {
        this.maxObjects = value;
    }
}
