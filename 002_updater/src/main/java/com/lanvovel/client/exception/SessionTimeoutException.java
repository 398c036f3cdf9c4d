package com.lanvovel.client.exception;

/**
 * The controller answered with its login page: the session has expired.
 */
public class SessionTimeoutException extends RuntimeException {

    public SessionTimeoutException() {
        super("Session timeout");
    }
}
