/*
 * A typed agent parameter bound to XML; its type is one of the TmplFieldTypeDto subclasses written
 * with xsi:type. The constructor sets id, name, type and default, while value stays null until
 * setValue or unmarshalling fills it.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A named, typed agent setting with its default and current value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomParameter {

    private int id;
    private String name;
    private TmplFieldTypeDto type;
    private String defaultValue;
    private String value;

    CustomParameter() {
    }

    public CustomParameter(int id, String name, TmplFieldTypeDto type, String defaultValue) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TmplFieldTypeDto getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
