package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyChange")
public class PropertyChange {
    protected String name;
    /**
     * A String here, whereas vSphere types op as the PropertyChangeOp enum.
     */
    protected String op;
    protected Object val;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String value) {
        this.op = value;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }
}
