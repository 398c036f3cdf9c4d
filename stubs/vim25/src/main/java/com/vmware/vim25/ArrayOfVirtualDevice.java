package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ArrayOfVirtualDevice")
public class ArrayOfVirtualDevice {
    @XmlElement(name = "VirtualDevice")
    protected List<VirtualDevice> virtualDevice;

    public List<VirtualDevice> getVirtualDevice() {
        if (virtualDevice == null) {
            virtualDevice = new ArrayList<>();
        }
        return virtualDevice;
    }
}
