/*
 * Root virtualWires element of the listing reply. Its single page may arrive as either a dataPage
 * or a sortedDataPage element, and JAXB picks the matching class by element name.
 */
package com.lanvovel.updater.agent.netops.vmware.entity;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "virtualWires")
public class VirtualWiresList<D extends DataPage<VirtualWire>> {
    private D dataPage;

    @XmlElementRefs({
            @XmlElementRef(name = "dataPage", type = DataPage.class),
            @XmlElementRef(name = "sortedDataPage", type = SortedDataPage.class)
    })
    public D getDataPage() {
        return dataPage;
    }

    public void setDataPage(D dataPage) {
        this.dataPage = dataPage;
    }
}
