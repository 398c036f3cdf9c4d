/*
 * IPv6 address field type carrying a kind label; the package-private constructor serves JAXB.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * An IPv6 address.
 */
public class TmplIPv6FieldTypeDto extends TmplFieldTypeDto {

    private String kind;

    TmplIPv6FieldTypeDto() {
    }

    public TmplIPv6FieldTypeDto(String kind) {
        this.kind = kind;
    }
}
