package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "certificateDelete")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateDelete {

    private String alias;

    public String getAlias() {
        return alias;
    }
}
