/*
 * Column title and status pair bound to XML field by field; the one-argument constructor delegates
 * with ENABLED, so only the two-argument form sets another status.
 */
package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A watch-list column: its title and status (editable unless told otherwise).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WLFieldOption {

    private String name;
    private WLFieldOptionStatus status;

    /**
     * Used by JAXB.
     */
    WLFieldOption() {
    }

    public WLFieldOption(String name) {
        this(name, WLFieldOptionStatus.ENABLED);
    }

    public WLFieldOption(String name, WLFieldOptionStatus status) {
        this.name = name;
        this.status = status;
    }
}
