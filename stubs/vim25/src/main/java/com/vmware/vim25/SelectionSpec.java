package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SelectionSpec")
public class SelectionSpec {
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
