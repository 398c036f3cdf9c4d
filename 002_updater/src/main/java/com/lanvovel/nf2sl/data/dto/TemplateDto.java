package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

/**
 * The fields of a watch list's rows, in column order; the subclasses travel as xsi:type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({IpfixTemplateDto.class, NFTemplateDto.class})
public abstract class TemplateDto {

    @XmlElement(name = "field")
    private List<TemplateField> fields;

    public void setFields(List<TemplateField> fields) {
        this.fields = fields;
    }
}
