/*
 * Holds the reputation map as static state shared between the parent download agent, which sets
 * and clears it, and the child agents, which write it out as CSV lines.
 */
package com.lanvovel.updater.agent.reputation;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Host reputation information.
 */
class HostReputationContext {
	static final Integer REPUTATION_PARENT_AGENT_ID = Integer.valueOf(100520);

	private static Map<Long, Integer> repMap;

	static Map<Long, Integer> getRepMap() {
		return repMap;
	}

	static void setRepMap(Map<Long, Integer> repMap) {
		HostReputationContext.repMap = repMap;
	}

	static void sendDataRecords(Writer out) throws IOException {
		if (out == null) {
			throw new WatchListException("Null output");
		} else if (!repMap.isEmpty()) {
			for (Map.Entry<Long, Integer> entry : repMap.entrySet()) {
				String ipStr = InetAddressUtils.ip4ToString(entry.getKey().intValue());
				out.write(ipStr);
				out.write(','); // default csv delimiter
				out.write(entry.getValue().toString());
				out.write("\n");
			}
		} else {
			throw new WatchListException("Host reputation map is empty!");
		}
	}
}
