/*
 * Sets up HostsAgent with a fixed feed address and header skipping turned on, and runs it daily at
 * 22:00:00 using a cron expression with a seconds field.
 */
package com.lanvovel.updater.agent;

public class ThreatFeedsHostsAgent extends HostsAgent {

	private static final int MODULE_ID = 10053;

	private static final int WL_ID = 1;

	/**
	 * Evaluates to 10053 * 10 + 1 = 100531.
	 */
	private static final int AGENT_ID = MODULE_ID * 10 + WL_ID;

	private static final String DEFAULT_HREF = "https://secure.dshield.org/feeds/suspiciousdomains_High.txt";

	public ThreatFeedsHostsAgent() {
		super(AGENT_ID, MODULE_ID, WL_ID, DEFAULT_HREF);
		setSkipHeader(true);
	}

	@Override
	public String getName() {
		return "Dshield Threat Feed IP addresses";
	}

	@Override
	public String getDefaultCronExpr() {
		return "0 0 22 * * *";
	}

}
