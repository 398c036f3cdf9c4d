package com.lanvovel.updater.exception;

/**
 * An agent can't be scheduled, run or cancelled now.
 */
public class SchedulerException extends RuntimeException {

    public SchedulerException(String message) {
        super(message);
    }
}
