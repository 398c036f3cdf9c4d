/*
 * Generic JAXB container for one page of results: paging info plus a list of elements. Each child
 * element named virtualWire unmarshals into a VirtualWire in the list, so this mapping, not the
 * erased type parameter E, decides what the list holds.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

@XmlRootElement(name = "dataPage")
@XmlType(name = "dataPage")
public class DataPage<E> {

    private PagingInfo pagingInfo;
    private List<E> elements;

    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    public void setPagingInfo(PagingInfo pagingInfo) {
        this.pagingInfo = pagingInfo;
    }

    @XmlElementRefs(value = {
            @XmlElementRef(name = "virtualWire", type = VirtualWire.class),
    })
    public List<E> getElements() {
        return elements;
    }

    public void setElements(List<E> elements) {
        this.elements = elements;
    }
}
