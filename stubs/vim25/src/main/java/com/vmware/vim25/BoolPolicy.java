package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "BoolPolicy")
public class BoolPolicy {
    /**
     * In vSphere, inherited comes from the InheritablePolicy superclass.
     */
    protected boolean inherited;
    protected Boolean value;

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean value) {
        this.inherited = value;
    }

    public Boolean isValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
