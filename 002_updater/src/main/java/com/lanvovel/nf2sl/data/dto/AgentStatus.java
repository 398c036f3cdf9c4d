package com.lanvovel.nf2sl.data.dto;

/**
 * Agent status as the controller reports it.
 */
public enum AgentStatus {

    ENABLED,
    DISABLED,
    NO_MODULE,
    INVALID,
    INVALID_WL;

    /**
     * An invalid agent or an invalid watch list can't run.
     */
    public boolean isValid() {
        return this != INVALID && this != INVALID_WL;
    }
}
