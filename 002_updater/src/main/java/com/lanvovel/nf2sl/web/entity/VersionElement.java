/*
 * JAXB element holding a build number and a REST API version. toString joins them: build "12" with
 * API 3 gives "version 12, REST API 3".
 */
package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionElement {

    private String buildNumber;
    private int apiVersion;

    /**
     * For JAXB only.
     */
    VersionElement() {
    }

    public VersionElement(String buildNumber, int apiVersion) {
        this.buildNumber = buildNumber;
        this.apiVersion = apiVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    @Override
    public String toString() {
        return "version " + buildNumber + ", REST API " + apiVersion;
    }
}
