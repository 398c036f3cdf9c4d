package com.lanvovel.nf2sl.data.dto;

/**
 * A template of IPFIX information elements.
 */
public class IpfixTemplateDto extends TemplateDto {
}
