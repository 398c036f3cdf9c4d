package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Status of an agent run: 201 while it runs, then 200, 500 or 409.
 */
@XmlRootElement(name = "agentTaskResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentTaskResult {

    private static final int RUNNING = 201;

    private int agentId;
    private int code;
    private String err;

    AgentTaskResult() {
    }

    public AgentTaskResult(int agentId, int code, String err) {
        this.agentId = agentId;
        this.code = code;
        this.err = err;
    }

    public int getAgentId() {
        return agentId;
    }

    public int getCode() {
        return code;
    }

    /**
     * Every status but "running" ends the run.
     */
    public boolean isStopped() {
        return code != RUNNING;
    }
}
