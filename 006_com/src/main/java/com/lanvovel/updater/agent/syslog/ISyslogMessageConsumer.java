/*
 * Receives the text of a syslog message together with its arrival time.
 */
package com.lanvovel.updater.agent.syslog;

public interface ISyslogMessageConsumer {
	void accept(long arrivalTime, String message);
}
