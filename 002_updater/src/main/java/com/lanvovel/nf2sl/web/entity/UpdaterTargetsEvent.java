/*
 * JAXB element carrying the updater's targets as UpdaterTarget entries; it can arrive as a task's
 * content because UpdaterTask lists it in XmlSeeAlso.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.UpdaterTarget;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The updater's own targets changed.
 */
@XmlRootElement(name = "targetsEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterTargetsEvent {

    /**
     * Each target is a repeated target element, with no wrapper element around them.
     */
    @XmlElement(name = "target")
    private List<UpdaterTarget> targets;

    public List<UpdaterTarget> getTargets() {
        return targets;
    }
}
