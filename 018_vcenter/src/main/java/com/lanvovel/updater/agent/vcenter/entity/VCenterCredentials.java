/*
 * Holds the server name, user name and password for connecting to a vCenter server; all three are
 * fixed at construction and exposed through getters whose names drop the field prefix.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * vCenter server credentials object.
 */
public class VCenterCredentials {
    private final String vCenterSvrName;
    private final String vCenterUserName;
    private final String vCenterPassword;

    public VCenterCredentials(String vCenterSvrName, String vCenterUserName, String vCenterPassword) {
        this.vCenterSvrName = vCenterSvrName;
        this.vCenterUserName = vCenterUserName;
        this.vCenterPassword = vCenterPassword;
    }

    public String getServerName() {
        return vCenterSvrName;
    }

    public String getUserName() {
        return vCenterUserName;
    }

    public String getPassword() {
        return vCenterPassword;
    }
}
