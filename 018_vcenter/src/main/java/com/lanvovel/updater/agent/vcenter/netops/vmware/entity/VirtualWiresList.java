/*
 * JAXB root for a virtualWires document that wraps a single page of virtual wires.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "virtualWires")
public class VirtualWiresList<D extends DataPage<VirtualWire>> {

    private D dataPage;

    /**
     * The child element name picks the class: dataPage yields a DataPage and sortedDataPage a
     * SortedDataPage. Either is returned as D without a runtime check.
     */
    @XmlElementRefs(value = {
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
