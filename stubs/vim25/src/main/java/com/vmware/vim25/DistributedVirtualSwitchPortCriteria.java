package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DistributedVirtualSwitchPortCriteria")
public class DistributedVirtualSwitchPortCriteria {
    protected List<String> portKey;

    public List<String> getPortKey() {
        if (portKey == null) {
            portKey = new ArrayList<>();
        }
        return portKey;
    }
}
