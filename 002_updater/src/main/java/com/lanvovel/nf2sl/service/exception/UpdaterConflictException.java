package com.lanvovel.nf2sl.service.exception;

/**
 * Another updater owns the resource (code 409).
 */
public class UpdaterConflictException extends UpdaterException {

    public UpdaterConflictException(String message) {
        super(message);
    }
}
