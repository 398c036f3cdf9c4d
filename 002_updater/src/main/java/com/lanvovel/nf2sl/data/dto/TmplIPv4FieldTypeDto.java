/*
 * IPv4 address field type carrying a kind label; the package-private constructor serves JAXB.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * An IPv4 address.
 */
public class TmplIPv4FieldTypeDto extends TmplFieldTypeDto {

    private String kind;

    TmplIPv4FieldTypeDto() {
    }

    public TmplIPv4FieldTypeDto(String kind) {
        this.kind = kind;
    }
}
