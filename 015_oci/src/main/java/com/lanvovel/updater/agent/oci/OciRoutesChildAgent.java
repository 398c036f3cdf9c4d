/*
 * Writes the IPv4 routes held by OciAgentContext as CSV rows for a watch list under the OCI parent
 * agent, leaving the ids to subclasses. The agent can be scheduled only in ENABLED or DISABLED
 * status.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

abstract class OciRoutesChildAgent extends ParentAwareAgent {
    @Override
    public Integer getParentId() {
        return OciAgent.AGENT_ID;
    }

    @Override
    public String getName() {
        return "OCI IPv4 routes monitor";
    }

    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);
        List<Route4> routes = OciAgentContext.getRoutes();
        // A null route list throws WatchListException, while an empty list simply writes no rows.
        if (routes == null) {
            throw new WatchListException("OCI IPv4 routes list is not provided");
        }
        CSVWriter writer = new CSVWriter(out);
        for (Route4 r : routes) {
            // Each row holds the range's low and high bounds in dotted IPv4 form, then the source
            // and destination as unsigned decimals.
            writer.writeNext(new String[]{
                    InetAddressUtils.ip4ToString(r.getRange().getLow()),
                    InetAddressUtils.ip4ToString(r.getRange().getHigh()),
                    Long.toUnsignedString(r.getSource()),
                    Long.toUnsignedString(r.getDest())
            });
        }
        // Flushed but not closed, leaving the caller's Writer open.
        writer.flush();
    }
}
