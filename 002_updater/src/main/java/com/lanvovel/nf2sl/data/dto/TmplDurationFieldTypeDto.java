package com.lanvovel.nf2sl.data.dto;

/**
 * A duration in seconds of the named kind (e.g. "timeout") within a range.
 */
public class TmplDurationFieldTypeDto extends TmplFieldTypeDto {

    private String kind;
    private long min;
    private long max;

    TmplDurationFieldTypeDto() {
    }

    public TmplDurationFieldTypeDto(String kind, long min, long max) {
        this.kind = kind;
        this.min = min;
        this.max = max;
    }
}
