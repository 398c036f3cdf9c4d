package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyFilterUpdate")
public class PropertyFilterUpdate {
    protected ManagedObjectReference filter;
    protected List<ObjectUpdate> objectSet;

    public ManagedObjectReference getFilter() {
        return filter;
    }

    public void setFilter(ManagedObjectReference value) {
        this.filter = value;
    }

    public List<ObjectUpdate> getObjectSet() {
        if (objectSet == null) {
            objectSet = new ArrayList<>();
        }
        return objectSet;
    }
}
