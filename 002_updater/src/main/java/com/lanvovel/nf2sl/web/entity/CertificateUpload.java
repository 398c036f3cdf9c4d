package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A CA certificate (DER or PEM, base64 in XML) to add to the custom store under an alias.
 */
@XmlRootElement(name = "certificateUpload")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateUpload {

    private String alias;
    private byte[] data;

    public String getAlias() {
        return alias;
    }

    public byte[] getData() {
        return data;
    }
}
