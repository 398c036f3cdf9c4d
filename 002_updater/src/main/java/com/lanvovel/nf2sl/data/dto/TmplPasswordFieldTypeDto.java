package com.lanvovel.nf2sl.data.dto;

/**
 * A secret value: it is never sent back to the controller.
 */
public class TmplPasswordFieldTypeDto extends TmplFieldTypeDto {

    private String kind;

    public TmplPasswordFieldTypeDto() {
    }

    public TmplPasswordFieldTypeDto(String kind) {
        this.kind = kind;
    }
}
