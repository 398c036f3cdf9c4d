package com.lanvovel.nf2sl.data.dto;

/**
 * A free text value, of an optional kind (e.g. "string") and matching an optional pattern.
 */
public class TmplStringFieldTypeDto extends TmplFieldTypeDto {

    private String kind;
    private String pattern;
    private Integer length;

    public TmplStringFieldTypeDto() {
    }

    public TmplStringFieldTypeDto(String kind, String pattern) {
        this.kind = kind;
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
