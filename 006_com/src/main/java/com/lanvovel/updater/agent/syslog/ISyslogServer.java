/*
 * Start, stop and status contract for a syslog receiver, with a shared message length.
 */
package com.lanvovel.updater.agent.syslog;

public interface ISyslogServer {
	int SYSLOG_MSG_LENGTH = 2048;

	void start();
	void stop();

	boolean isActive();
}
