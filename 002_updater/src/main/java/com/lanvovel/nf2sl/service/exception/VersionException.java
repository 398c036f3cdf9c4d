package com.lanvovel.nf2sl.service.exception;

/**
 * The controller and the updater versions don't match (code 505).
 */
public class VersionException extends UpdaterException {

    public VersionException(String message) {
        super(message);
    }
}
