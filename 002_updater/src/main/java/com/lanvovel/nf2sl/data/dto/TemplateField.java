package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A field of a watch-list template: its definition and its length on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TemplateField {

    private TmplFieldDefinitionDto definition;
    private int length;

    TemplateField() {
    }

    public TemplateField(TmplFieldDefinitionDto definition, int length) {
        this.definition = definition;
        this.length = length;
    }
}
