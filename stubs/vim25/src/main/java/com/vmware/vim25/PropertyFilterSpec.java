package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyFilterSpec")
public class PropertyFilterSpec {
    protected List<PropertySpec> propSet;
    protected List<ObjectSpec> objectSet;

    public List<PropertySpec> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<>();
        }
        return propSet;
    }

    public List<ObjectSpec> getObjectSet() {
        if (objectSet == null) {
            objectSet = new ArrayList<>();
        }
        return objectSet;
    }
}
