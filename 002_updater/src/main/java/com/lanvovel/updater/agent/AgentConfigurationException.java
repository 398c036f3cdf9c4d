package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.LogLevel;

/**
 * An agent refused its configuration. The level is the one the controller shows; the logged flag
 * keeps the same failure from being reported twice.
 */
public class AgentConfigurationException extends RuntimeException {

    private final LogLevel level;
    private boolean logged;

    public AgentConfigurationException(LogLevel level, String message) {
        super(message);
        this.level = level;
    }

    public LogLevel getLevel() {
        return level;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setLogged(boolean logged) {
        this.logged = logged;
    }
}
