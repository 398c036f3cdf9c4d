package com.lanvovel.nf2sl.data.dto;

/**
 * A secret value: it is never sent back to the controller.
 */
public class TmplPasswordFieldTypeDto extends TmplFieldTypeDto {
}
