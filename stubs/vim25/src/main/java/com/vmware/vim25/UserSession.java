package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "UserSession")
public class UserSession {
    protected String key;
    protected String userName;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }
}
