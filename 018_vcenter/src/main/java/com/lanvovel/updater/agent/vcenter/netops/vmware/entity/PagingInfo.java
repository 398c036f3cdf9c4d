package com.lanvovel.updater.agent.vcenter.netops.vmware.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Where a data page lies in the whole list: its first index, its size and the total count.
 */
@XmlRootElement(name = "pagingInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class PagingInfo {

    private int startIndex;
    private int pageSize;
    private int totalCount;

    public int getStartIndex() {
        return startIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
