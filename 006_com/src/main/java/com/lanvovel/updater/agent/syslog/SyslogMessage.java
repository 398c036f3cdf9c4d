package com.lanvovel.updater.agent.syslog;

/**
 * A received syslog message: its receive time, the sender's host name from the header (or null)
 * and the message text.
 */
public class SyslogMessage {
    private final long timestamp;
    private final String hostname;
    private final String message;

    public SyslogMessage(long timestamp, String hostname, String message) {
        this.timestamp = timestamp;
        this.hostname = hostname;
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHostname() {
        return hostname;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return "SyslogMessage{hostname=" + hostname + ", message=" + message + '}';
    }
}
