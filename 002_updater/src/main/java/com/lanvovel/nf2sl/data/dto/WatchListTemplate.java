package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

/**
 * The template of a watch list's rows and its columns' titles and statuses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WatchListTemplate {

    private TemplateDto template;
    @XmlElement(name = "fieldOption")
    private List<WLFieldOption> fieldOptions;

    WatchListTemplate() {
    }

    public WatchListTemplate(TemplateDto template, List<WLFieldOption> fieldOptions) {
        this.template = template;
        this.fieldOptions = fieldOptions;
    }
}
