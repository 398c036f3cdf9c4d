package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.Updater;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * Envelope of every controller reply.
 */
@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({Updater.class, ListElement.class, VersionElement.class, ServerStatus.class, ConfigElement.class,
        ExceptionElement.class})
public class NfiRestMessage {

    @XmlAnyElement(lax = true)
    private Object content;

    NfiRestMessage() {
    }

    public NfiRestMessage(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
