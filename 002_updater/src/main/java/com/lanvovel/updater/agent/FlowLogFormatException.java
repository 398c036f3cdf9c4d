package com.lanvovel.updater.agent;

/**
 * A flow log message that can't be parsed; the message is skipped.
 */
public class FlowLogFormatException extends RuntimeException {

    public FlowLogFormatException(String message) {
        super(message);
    }

    public FlowLogFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
