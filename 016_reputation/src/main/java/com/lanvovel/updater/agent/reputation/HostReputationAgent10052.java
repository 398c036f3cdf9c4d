/*
 * Child agent for module 10052, watch list 1, that emits the host reputation records the parent
 * agent with id REPUTATION_PARENT_AGENT_ID has collected.
 */
package com.lanvovel.updater.agent.reputation;

import com.lanvovel.updater.agent.ParentAwareAgent;

import java.io.IOException;
import java.io.Writer;

/**
 * AlienVault host reputation feed agent.
 */
public class HostReputationAgent10052 extends ParentAwareAgent {
	private static final int MODULE_ID = 10052;
	private static final int WL_ID = 1;

	@Override
	public Integer getParentId() {
		return HostReputationContext.REPUTATION_PARENT_AGENT_ID;
	}

	@Override
	public int getId() {
		// Module id times ten plus the watch list id: 10052 * 10 + 1 = 100521.
		return MODULE_ID * 10 + WL_ID;
	}

	@Override
	public int getModuleId() {
		return MODULE_ID;
	}

	@Override
	public int getWatchListId() {
		return WL_ID;
	}

	@Override
	public String getName() {
		return "AlienVault OTX list for Host Reputation Monitor";
	}

	@Override
	public void readWatchList(Writer out) throws IOException {
		// Output comes only from the shared map, so it matches what the sibling agents write.
		HostReputationContext.sendDataRecords(out);
	}
}
