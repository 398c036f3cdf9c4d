package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RetrieveResult")
public class RetrieveResult {
    protected String token;
    protected List<ObjectContent> objects;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public List<ObjectContent> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }
}
