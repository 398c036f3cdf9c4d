package com.lanvovel.updater.agent.snmp.tier;

/** One port, its role, the rule which decided it, and the number of MACs seen on it. */
record PortEvidence(int port, PortRole role, PortRule rule, int macCount) {

	@Override
	public String toString() {
		// The MAC count is shown only when positive. Example: "7=UPLINK(LACP_PARTNER,macs=3)", or
		// "7=UPLINK(LACP_PARTNER)" with no MACs.
		return port + "=" + role + "(" + rule + (macCount > 0 ? ",macs=" + macCount : "") + ")";
	}
}
