package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * Type of a template field or custom parameter; the subclasses travel as xsi:type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({TmplStringFieldTypeDto.class, TmplNumberFieldTypeDto.class, TmplPasswordFieldTypeDto.class,
        TmplDurationFieldTypeDto.class, TmplIPv4FieldTypeDto.class, TmplIPv6FieldTypeDto.class})
public abstract class TmplFieldTypeDto {
}
