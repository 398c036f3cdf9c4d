/*
 * Serves the IPv4 ASN lines collected by AsnAgent as its own watch list, tied to that agent
 * through getParentId; its id is MODULE_ID * 100 + WL_ID = 10062 * 100 + 24 = 1006224.
 */
package com.lanvovel.updater.agent.asn;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;

public class AsnChildAgent extends ParentAwareAgent {
	private static final int MODULE_ID = 10062;
	private static final int WL_ID = 24;

	@Override
	public Integer getParentId() {
		return AsnAgent.AGENT_ID;
	}

	@Override
	public int getId() {
		return MODULE_ID * 100 + WL_ID;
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
		return "ASN IPv4 for " + MODULE_ID;
	}

	@Override
	public void readWatchList(Writer out) throws IOException {
		assertNotNull(out);
		final String csv = AsnAgent.getAsnCsv();
		// Null or empty text, meaning the parent read no IPv4 entry or kept no rows, raises
		// WatchListException instead of writing an empty list.
		if (StringUtils.isEmpty(csv)) {
			throw new WatchListException("Empty IPv4 ASN blocks");
		}
		out.write(csv);
	}
}
