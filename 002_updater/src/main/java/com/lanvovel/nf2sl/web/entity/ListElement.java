package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

/**
 * A page of items with the total count; the items are root elements of their own.
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({UpdaterTargetPeer.class, DataRecordDto.class, DataSetOps.class, CertificateInfo.class})
public class ListElement<T> {

    @XmlAttribute
    private Long total;
    @XmlAnyElement(lax = true)
    private List<T> items;

    ListElement() {
    }

    public ListElement(Long total, List<T> items) {
        this.total = total;
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public Long getTotal() {
        return total;
    }
}
