/*
 * The updater's registration record, bound to the XML element updater: id, UID, version string,
 * API version, a shared flag, and agent and target children repeated without wrapper elements. id
 * and targets have getters only, so their values come from unmarshalled XML. setAgents replaces
 * the whole agent list.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.UpdaterTarget;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The updater as registered on a controller, with its agents and targets.
 */
@XmlRootElement(name = "updater")
@XmlAccessorType(XmlAccessType.FIELD)
public class Updater {

    private long id;
    private String updaterUID;
    private String version;
    /**
     * A numeric API level kept beside the free-form version string.
     */
    private int apiVersion;
    private boolean shared;
    @XmlElement(name = "agent")
    private List<ConfigurableAgent> agents;
    @XmlElement(name = "target")
    private List<UpdaterTarget> targets;

    public long getId() {
        return id;
    }

    public String getUpdaterUID() {
        return updaterUID;
    }

    public void setUpdaterUID(String updaterUID) {
        this.updaterUID = updaterUID;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public List<ConfigurableAgent> getAgents() {
        return agents;
    }

    public void setAgents(List<ConfigurableAgent> agents) {
        this.agents = agents;
    }

    public List<UpdaterTarget> getTargets() {
        return targets;
    }
}
