/*
 * Pairs each capability with a one-bit mask and a label; check tests whether that bit is set in a
 * capabilities bitmask.
 */
package com.lanvovel.updater.agent.snmp;

public enum Capability {

	OTHER       (1, "other"),
	REPEATER    (2, "repeater"),
	BRIDGE      (4, "bridge"),
	WLAN        (8, "wlanAccessPoint"),
	ROUTER      (16, "router"),
	TELEPHONE   (32, "telephone"),
	DOCSIS      (64, "docsisCableDevice"),
	STATION     (128, "stationOnly");

	private final int mask;
	private final String name;

	Capability(int mask, String name) {
		this.mask = mask;
		this.name = name;
	}

	public int getMask() {
		return mask;
	}

	public String getName() {
		return name;
	}

	public boolean check(int capabilities) {
		return (capabilities & mask) == mask;
	}

	/**
	 * -1 has every bit set, so check alone would report every capability as present; here -1
	 * yields false.
	 */
	public boolean checkKnown(int capabilities) {
		return capabilities != -1 && check(capabilities);
	}
}
