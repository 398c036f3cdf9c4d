package com.lanvovel.nf2sl.service.exception;

/**
 * A watch list could not be read or built.
 */
public class WatchListException extends NfiException {

    public WatchListException(String message) {
        super(message);
    }

    public WatchListException(String message, Throwable cause) {
        super(message, cause);
    }
}
