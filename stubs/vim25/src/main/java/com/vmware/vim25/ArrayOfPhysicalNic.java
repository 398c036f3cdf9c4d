package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ArrayOfPhysicalNic")
public class ArrayOfPhysicalNic {
    @XmlElement(name = "PhysicalNic")
    protected List<PhysicalNic> physicalNic;

    public List<PhysicalNic> getPhysicalNic() {
        if (physicalNic == null) {
            physicalNic = new ArrayList<>();
        }
        return physicalNic;
    }
}
