package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DVPortState")
public class DVPortState {
    protected DVPortStatus runtimeInfo;

    public DVPortStatus getRuntimeInfo() {
        return runtimeInfo;
    }

    public void setRuntimeInfo(DVPortStatus value) {
        this.runtimeInfo = value;
    }
}
