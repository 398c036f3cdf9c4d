/*
 * Keeps four strings; vim25's name, vendor, build and apiVersion fields are absent.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "AboutInfo")
public class AboutInfo {
    protected String fullName;
    protected String version;
    protected String apiType;
    protected String instanceUuid;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String value) {
        this.fullName = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String value) {
        this.apiType = value;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String value) {
        this.instanceUuid = value;
    }
}
