package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DiscoveryType;
import com.lanvovel.updater.agent.snmp.SnmpDevice;

/**
 * Whether a connection leads out of the managed network.
 */
final class Perimeter {

	private Perimeter() {
	}

	static boolean isExternal(SnmpDevice dev, Connection con) {
		var addressClass = AddressClassifier.classify(con.getDestAddress());
		// An address classed PERIMETER is external on its own. PERIMETER_IF_CORROBORATED also
		// needs a tunnel interface, or a BGP link to a public AS.
		if (addressClass == AddressClass.PERIMETER) {
			return true;
		}
		return addressClass == AddressClass.PERIMETER_IF_CORROBORATED
				&& isCorroborated(dev, con);
	}

	private static boolean isCorroborated(SnmpDevice dev, Connection con) {
		return isTunnel(dev, con) || (con.getType() == DiscoveryType.BGP
				&& BgpAsn.isPublic(con.getDestAs()));
	}

	/** Whether the discovered link sits on a tunnel interface. */
	static boolean isTunnel(SnmpDevice dev, Connection con) {
		// ifType 131 is tunnel, 150 is mplsTunnel.
		var ifType = ifType(dev, con.getSrcIfIndex());
		return ifType == 131 || ifType == 150;
	}

	/**
	 * The ifType of the interface, or 1 (other) when the device has no interface table or no such interface.
	 */
	static int ifType(SnmpDevice dev, int ifIndex) {
		if (dev.getIfEntries() == null) {
			// Falling back to 1 means the link never counts as a tunnel.
			return 1;
		}
		var e = dev.getIfEntries().get(ifIndex);
		return e != null
				? e.getType() : 1;
	}
}
