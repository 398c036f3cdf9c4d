package com.lanvovel.nf2sl.service.exception;

/**
 * A query to a remote system failed.
 */
public class ExecutionException extends NfiException {

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
