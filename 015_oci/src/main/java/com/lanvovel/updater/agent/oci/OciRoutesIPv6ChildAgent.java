/*
 * Child agent of the OCI agent that writes the current IPv6 route list from OciAgentContext as CSV
 * rows to a writer supplied by the caller. readWatchList holds the only real logic. The other
 * overrides give the ParentAwareAgent framework fixed answers for parent id, name and scheduling.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

abstract class OciRoutesIPv6ChildAgent extends ParentAwareAgent {
	
	@Override
	public Integer getParentId() {
		return OciAgent.AGENT_ID;
	}

	@Override
	public String getName() {
		return "OCI IPv6 routes monitor";
	}
	
	@Override
	public boolean isSchedulable(AgentStatus status) {
		// Only ENABLED and DISABLED make the agent schedulable; any other status does not.
		return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
	}

	@Override
	public void readWatchList(Writer out) throws IOException {

		assertNotNull(out);
		
		List<Route6> l = OciAgentContext.getRoutes6();
		// A null list means the routes were never provided and is an error. An empty list is
		// accepted and writes no rows.
		if (l == null)
			throw new WatchListException("OCI IPv6 routes list is not provided");
		
		final CSVWriter writer = new CSVWriter(out);
		
		// Each row holds the range low, the range high, the source and the dest. Source and dest
		// are printed unsigned, so a long of -1 is written as 18446744073709551615 rather than a
		// negative number.
		for (Route6 r : l)
			writer.writeNext(new String[] {
					r.getRange().getLow().toString(), r.getRange().getHigh().toString(),
					Long.toUnsignedString(r.getSource()), Long.toUnsignedString(r.getDest())});
    	
    	// The CSVWriter is flushed but not closed, so the caller's writer stays open.
    	writer.flush();
	}
}
