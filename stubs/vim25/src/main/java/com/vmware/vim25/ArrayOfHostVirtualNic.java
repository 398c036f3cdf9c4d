/*
 * The list is made empty on first get.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ArrayOfHostVirtualNic")
public class ArrayOfHostVirtualNic {
    @XmlElement(name = "HostVirtualNic")
    protected List<HostVirtualNic> hostVirtualNic;

    public List<HostVirtualNic> getHostVirtualNic() {
        if (hostVirtualNic == null) {
            hostVirtualNic = new ArrayList<>();
        }
        return hostVirtualNic;
    }
}
