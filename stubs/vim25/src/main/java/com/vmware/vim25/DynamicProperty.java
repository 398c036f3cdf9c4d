package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DynamicProperty")
public class DynamicProperty {
    protected String name;
    protected Object val;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }
}
