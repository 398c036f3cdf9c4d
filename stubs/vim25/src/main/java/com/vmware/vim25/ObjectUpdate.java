package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ObjectUpdate")
public class ObjectUpdate {
    /**
     * A String here, whereas vSphere types kind as the ObjectUpdateKind enum.
     */
    protected String kind;
    protected ManagedObjectReference obj;
    protected List<PropertyChange> changeSet;

    public String getKind() {
        return kind;
    }

    public void setKind(String value) {
        this.kind = value;
    }

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public List<PropertyChange> getChangeSet() {
        if (changeSet == null) {
            changeSet = new ArrayList<>();
        }
        return changeSet;
    }
}
