package com.lanvovel.nf2sl.data.dto;

/**
 * A template of NetFlow fields.
 */
public class NFTemplateDto extends TemplateDto {
}
