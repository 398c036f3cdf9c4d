package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "LocalizedMethodFault")
public class LocalizedMethodFault {
    /**
     * Typed as Object here, whereas vSphere types it as MethodFault.
     */
    protected Object fault;
    protected String localizedMessage;

    public Object getFault() {
        return fault;
    }

    public void setFault(Object value) {
        this.fault = value;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String value) {
        this.localizedMessage = value;
    }
}
