package com.lanvovel.nf2sl.data.dto;

/**
 * A free text value.
 */
public class TmplStringFieldTypeDto extends TmplFieldTypeDto {
}
