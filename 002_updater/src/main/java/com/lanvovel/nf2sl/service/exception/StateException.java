package com.lanvovel.nf2sl.service.exception;

/**
 * A module state was not accepted.
 */
public class StateException extends NfiException {

    public StateException(String message) {
        super(message);
    }
}
