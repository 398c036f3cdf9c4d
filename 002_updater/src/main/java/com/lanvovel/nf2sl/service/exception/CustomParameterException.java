/*
 * Unchecked through NfiException; the two-argument constructor keeps the underlying cause in the
 * stack trace.
 */
package com.lanvovel.nf2sl.service.exception;

/**
 * A custom parameter's value was refused.
 */
public class CustomParameterException extends NfiException {

    public CustomParameterException(String message) {
        super(message);
    }

    public CustomParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
