/*
 * Lists the rules that can decide a port's role; each PortEvidence records one beside the role and
 * MAC count.
 */
package com.lanvovel.updater.agent.snmp.tier;

/** The rule which decided a {@link PortRole}. */
enum PortRule {

	ENDPOINT_FAR_END,
	L3_BOUND,
	STP_PEER_RESOLVED,
	STP_DESIGNATED_BRIDGE,
	SINGLE_MAC_RESOLVED,
	SINGLE_MAC_DEFAULT,
	LACP_PARTNER,
	FAR_END_RESOLVED,
	HYPERVISOR_OUI,
	LOCALLY_ADMINISTERED,
	SHARED_OUI,
	SHARED_OUI_PER_FDB,
	EDGE_PORT,
	DIVERSE_OUIS,
	FALLBACK,
	NO_EVIDENCE
}
