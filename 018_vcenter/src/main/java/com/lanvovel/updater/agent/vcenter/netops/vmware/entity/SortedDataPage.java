/*
 * Page variant whose entries arrive as datapart elements, each read as a VirtualWire.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "sortedDataPage")
@XmlType(name = "sortedDataPage")
public class SortedDataPage extends DataPage<VirtualWire> {

    /**
     * Starts with an empty list so getElements is non-null even when the XML has no datapart
     * children.
     */
    public SortedDataPage() {
        super.setElements(new ArrayList<>());
    }

    @Override
    @XmlElement(name = "datapart", type = VirtualWire.class)
    public List<VirtualWire> getElements() {
        return super.getElements();
    }
}
