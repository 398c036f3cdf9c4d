package com.lanvovel.updater.agent.syslog;

import com.lanvovel.nf2sl.service.exception.NfiException;

/**
 * Exception thrown on unsupported format message
 */
public class SyslogFormatException extends NfiException {
	public SyslogFormatException(String message) {
		super(message);
	}
}
