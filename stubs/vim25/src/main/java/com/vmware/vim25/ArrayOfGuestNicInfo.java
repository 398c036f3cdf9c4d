/*
 * The getter makes the list on first use.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ArrayOfGuestNicInfo")
public class ArrayOfGuestNicInfo {
    @XmlElement(name = "GuestNicInfo")
    protected List<GuestNicInfo> guestNicInfo;

    public List<GuestNicInfo> getGuestNicInfo() {
        if (guestNicInfo == null) {
            guestNicInfo = new ArrayList<>();
        }
        return guestNicInfo;
    }
}
