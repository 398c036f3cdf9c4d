/*
 * JAXB element carrying a list of agent ids; it can arrive as a task's content because UpdaterTask
 * lists it in XmlSeeAlso, and getAgentIds hands back the unmarshalled list.
 */
package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The agents now assigned to this updater.
 */
@XmlRootElement(name = "agentsAssignedEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdaterAgentsAssignedEvent {

    /**
     * Each id is its own repeated agentId element, with no wrapper element around them.
     */
    @XmlElement(name = "agentId")
    private List<Integer> agentIds;

    public List<Integer> getAgentIds() {
        return agentIds;
    }
}
