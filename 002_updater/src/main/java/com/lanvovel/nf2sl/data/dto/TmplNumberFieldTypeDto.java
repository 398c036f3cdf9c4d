package com.lanvovel.nf2sl.data.dto;

/**
 * A whole number of the named kind (e.g. "uint16") within an optional range.
 */
public class TmplNumberFieldTypeDto extends TmplFieldTypeDto {

    private String kind;
    private Long min;
    private Long max;

    TmplNumberFieldTypeDto() {
    }

    public TmplNumberFieldTypeDto(String kind, long min, long max) {
        this.kind = kind;
        this.min = min;
        this.max = max;
    }
}
