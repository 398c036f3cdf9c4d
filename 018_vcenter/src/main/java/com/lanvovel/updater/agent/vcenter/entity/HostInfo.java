package com.lanvovel.updater.agent.vcenter.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Information about vSphere host.
 */
public class HostInfo {
    private final String id;
    private final String name;
    /**
     * Both collections start empty and are handed out live by the getters, so callers fill them in
     * place.
     */
    private final Map<String, HostNicInfo> vnicMap;
    private final List<HostNicInfo> otherNicList;

    public HostInfo(String id, String name) {
        this.id = id;
        // getName can return null only when the id is null as well.
        this.name = (name != null) ? name : id;
        // Insertion-ordered, so iteration follows the order in which vnics were added.
        vnicMap = new LinkedHashMap<>();
        otherNicList = new ArrayList<>();
    }

    // host id
    public String getId() {
        return id;
    }

    // host name, falls back to the id
    public String getName() {
        return name;
    }

    // vnic key to its host nic info
    public Map<String, HostNicInfo> getVnicMap() {
        return vnicMap;
    }

    // other host nics
    public List<HostNicInfo> getOtherNicList() {
        return otherNicList;
    }
}
