/*
 * XML element updaterLog with a code, a level and a text; JAXB fills the fields through the
 * package-private constructor, and code builds one with the public constructor.
 */
package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A coded message for the controller's log.
 */
@XmlRootElement(name = "updaterLog")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterLogDto {

    private int code;
    private LogLevel level;
    private String message;

    UpdaterLogDto() {
    }

    public UpdaterLogDto(int code, LogLevel level, String message) {
        this.code = code;
        this.level = level;
        this.message = message;
    }

    /**
     * Prints level, code, then message, e.g. new UpdaterLogDto(7, WARNING, "slow") gives WARNING
     * 7: slow.
     */
    @Override
    public String toString() {
        return level + " " + code + ": " + message;
    }
}
