package com.lanvovel.updater.agent.snmp.tier;

/**
 * The role a single port plays when tiering a device.
 */
enum PortRole {

	/**
	 * Each PortEvidence carries exactly one of these roles together with its rule.
	 */
	HOST_PORT, UPLINK, NO_SIGNAL
}
