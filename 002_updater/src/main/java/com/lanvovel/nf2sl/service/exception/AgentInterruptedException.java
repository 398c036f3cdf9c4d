package com.lanvovel.nf2sl.service.exception;

/**
 * An agent run was stopped.
 */
public class AgentInterruptedException extends NfiException {

    public AgentInterruptedException(String message) {
        super(message);
    }
}
