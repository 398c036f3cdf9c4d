/*
 * Unchecked exception carrying a message and optionally the underlying cause, so callers need not
 * declare it.
 */
package com.lanvovel.ipfix;

public class IpfixException extends RuntimeException {

    public IpfixException(String message) {
        super(message);
    }

    public IpfixException(String message, Throwable cause) {
        super(message, cause);
    }
}
