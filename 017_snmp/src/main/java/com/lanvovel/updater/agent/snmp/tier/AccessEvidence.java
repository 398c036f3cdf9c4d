/*
 * Holds one device's classification result, pairing per-port evidence with host, uplink and
 * no-signal counts and the access verdict.
 */
package com.lanvovel.updater.agent.snmp.tier;

import java.util.List;

/** Immutable result of classifying one switch. */
record AccessEvidence(long deviceId, List<PortEvidence> ports, int hostPortCount,
					  int uplinkCount, int noSignalCount, boolean access) {

	/**
	 * Empty result with id 0, returned when detection is disabled or a device has no ports.
	 */
	static final AccessEvidence NONE = new AccessEvidence(0L, List.of(), 0, 0, 0, false);

	@Override
	public String toString() {
		// Omits the device id and per-port list.
		return "access=" + access + " hostPorts=" + hostPortCount
				+ " uplinks=" + uplinkCount + " noSignal=" + noSignalCount;
	}
}
