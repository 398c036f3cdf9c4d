/*
 * Abstracts the fields VM and host nics share (IP, port, port group, VDS IP, link state and two
 * marker flags) and turns a nic into a WLKey.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 * Common interface for VM and Host nics.
 */
public interface INic {
    String getIpAddress();

    String getPortKey();

    String getPortName();

    VdsPortGroup getPortGroup();

    String getVdsIP();

    boolean isLinkUp();

    boolean isDuplicate();

    void setDuplicate(boolean duplicate);

    boolean isSynthetic();

    void setSynthetic(boolean synthetic);

    WLKey toWLKey();
}
