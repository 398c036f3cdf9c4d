package com.lanvovel.nf2sl.service.exception;

/**
 * Base of the updater's and controller's unchecked exceptions.
 */
public class NfiException extends RuntimeException {

    public NfiException(String message) {
        super(message);
    }

    public NfiException(String message, Throwable cause) {
        super(message, cause);
    }
}
