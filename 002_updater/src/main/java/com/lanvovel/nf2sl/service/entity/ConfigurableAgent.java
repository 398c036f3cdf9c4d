/*
 * Agent configuration bound to the XML element agent: identity and optional parent, module and
 * service, two cron strings, an enabled flag, the owning updater, a status and three repeated
 * child lists (customParam, watchList, target). JAXB reads and writes the fields directly, so the
 * accessors serve Java code and do not shape the XML. Fields with only a setter, such as moduleId,
 * serviceInternalName, watchListId and defaultCronExpr, are written out but have no getter here.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.UpdaterTarget;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * An agent's configuration as it travels between the updater and the controller.
 */
@XmlRootElement(name = "agent")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurableAgent {

    private int id;
    /**
     * Boxed so a missing parent is null rather than 0.
     */
    private Integer parentId;
    private String name;
    private int moduleId;
    private String serviceInternalName;
    private int watchListId;
    private String cronExpr;
    private String defaultCronExpr;
    private boolean enabled;
    /**
     * Boxed so an absent value is null rather than 0.
     */
    private Long updaterId;
    private AgentStatus status;
    /**
     * Each list appears as repeated elements without a wrapper; when none are present the list
     * stays null, not empty.
     */
    @XmlElement(name = "customParam")
    private List<CustomParameter> customParams;
    @XmlElement(name = "watchList")
    private List<WatchListDto> watchLists;
    @XmlElement(name = "target")
    private List<UpdaterTarget> targets;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setServiceInternalName(String serviceInternalName) {
        this.serviceInternalName = serviceInternalName;
    }

    public void setWatchListId(int watchListId) {
        this.watchListId = watchListId;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public void setDefaultCronExpr(String defaultCronExpr) {
        this.defaultCronExpr = defaultCronExpr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getUpdaterId() {
        return updaterId;
    }

    public void setUpdaterId(Long updaterId) {
        this.updaterId = updaterId;
    }

    public AgentStatus getStatus() {
        return status;
    }

    public void setStatus(AgentStatus status) {
        this.status = status;
    }

    /**
     * Returns the field itself, so changes made through it show up in the marshalled XML.
     */
    public List<CustomParameter> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(List<CustomParameter> customParams) {
        this.customParams = customParams;
    }

    public List<WatchListDto> getWatchLists() {
        return watchLists;
    }

    public void setWatchLists(List<WatchListDto> watchLists) {
        this.watchLists = watchLists;
    }

    /**
     * No setter: targets are filled only from unmarshalled XML.
     */
    public List<UpdaterTarget> getTargets() {
        return targets;
    }
}
