package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Definition of a template field: its IPFIX information element, enterprise number (0 for IANA),
 * value type and length.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TmplFieldDefinitionDto {

    private int ieId;
    private int enterpriseId;
    private TmplFieldTypeDto type;
    private Integer length;

    TmplFieldDefinitionDto() {
    }

    public TmplFieldDefinitionDto(int ieId, int enterpriseId) {
        this.ieId = ieId;
        this.enterpriseId = enterpriseId;
    }

    public void setType(TmplFieldTypeDto type) {
        this.type = type;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
