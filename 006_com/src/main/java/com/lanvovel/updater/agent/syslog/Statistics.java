/*
 * Counts syslog messages, logons and logoffs with atomic counters that any thread can increment.
 */
package com.lanvovel.updater.agent.syslog;

import java.util.concurrent.atomic.AtomicLong;

final class Statistics {
	private final AtomicLong totalSyslogs = new AtomicLong();
	private final AtomicLong totalLogon = new AtomicLong();
	private final AtomicLong totalLogoff = new AtomicLong();

	public void syslog() {
		totalSyslogs.getAndIncrement();
	}

	public void logon() {
		totalLogon.getAndIncrement();
	}

	public void logoff() {
		totalLogoff.getAndIncrement();
	}

	@Override
	public String toString() {
		// Each counter is read on its own, so the three values may not come from the same instant.
		return "total=" + totalSyslogs.get() + " logon=" + totalLogon.get() + " logoff=" + totalLogoff.get();
	}
}
