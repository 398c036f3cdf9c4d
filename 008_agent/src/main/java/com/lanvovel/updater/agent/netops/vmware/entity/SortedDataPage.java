/*
 * Page bound to the sortedDataPage element, whose wires arrive as datapart children. The
 * constructor starts with an empty list, so getElements is non-null before any element is read.
 */
package com.lanvovel.updater.agent.netops.vmware.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "sortedDataPage")
@XmlType(name = "sortedDataPage")
public class SortedDataPage extends DataPage<VirtualWire> {

    public SortedDataPage() {
        super();
        setElements(new ArrayList<VirtualWire>());
    }

    @Override
    @XmlElement(name = "datapart", type = VirtualWire.class)
    public List<VirtualWire> getElements() {
        return super.getElements();
    }
}
