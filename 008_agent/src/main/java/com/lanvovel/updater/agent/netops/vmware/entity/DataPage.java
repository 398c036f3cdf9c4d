/*
 * JAXB-bound page of elements plus paging info, read from a manager's XML reply. The elements
 * getter maps child virtualWire elements into the list.
 */
package com.lanvovel.updater.agent.netops.vmware.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "dataPage")
@XmlType(name = "dataPage")
public class DataPage<E> {
    /**
     * Holds the start index, page size and total count used to step through pages.
     */
    private PagingInfo pagingInfo;
    private List<E> elements;

    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    public void setPagingInfo(PagingInfo pagingInfo) {
        this.pagingInfo = pagingInfo;
    }

    @XmlElementRefs(@XmlElementRef(name="virtualWire", type=VirtualWire.class))
    public List<E> getElements() {
        return elements;
    }

    public void setElements(List<E> elements) {
        this.elements = elements;
    }
}
