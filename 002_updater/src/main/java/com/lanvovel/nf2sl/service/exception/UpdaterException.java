/*
 * Unchecked base of VersionException and UpdaterConflictException, with an optional cause.
 */
package com.lanvovel.nf2sl.service.exception;

public class UpdaterException extends NfiException {

    public UpdaterException(String message) {
        super(message);
    }

    public UpdaterException(String message, Throwable cause) {
        super(message, cause);
    }
}
