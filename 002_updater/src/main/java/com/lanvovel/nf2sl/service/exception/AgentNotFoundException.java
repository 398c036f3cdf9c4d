/*
 * Unchecked NfiException subtype, carrying only a message, for a missing agent.
 */
package com.lanvovel.nf2sl.service.exception;

public class AgentNotFoundException extends NfiException {

    public AgentNotFoundException(String message) {
        super(message);
    }
}
