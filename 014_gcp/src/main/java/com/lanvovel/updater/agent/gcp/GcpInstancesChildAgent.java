/*
 * Base class for GcpAgent child agents that publish the cached GCP instances as a CSV watch list;
 * each subclass supplies only its agent, module and watch list ids. The agents run when their
 * status is ENABLED or DISABLED. readWatchList writes one row per non-duplicate WLRecord from
 * GcpAgentContext, with columns IPv4, IPv6, project, instance, zone, network, subnetwork id and
 * subnet name.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

abstract class GcpInstancesChildAgent extends ParentAwareAgent {

    private static final String DEFAULT_IPV4 = "0.0.0.0";
    private static final String DEFAULT_IPV6 = "::";

    @Override
    public Integer getParentId() {
        return GcpAgent.AGENT_ID;
    }

    @Override
    public String getName() {
        return "GCP flow logs";
    }

    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED
                || status == AgentStatus.DISABLED;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        List<WLRecord> records = GcpAgentContext.getInstances();
        CSVWriter writer = new CSVWriter(out);
        String ipv4;
        String ipv6;
        for (WLRecord rec : records) {
            if (rec.isDuplicate()) {
                continue;
            }

            // An address that contains ':' goes in the IPv6 column and any other address in the
            // IPv4 column; the unused column gets the default constant for its family.
            if (rec.getIpAddress().indexOf(':') < 0) {
                ipv4 = rec.getIpAddress();
                ipv6 = DEFAULT_IPV6;
            } else {
                ipv4 = DEFAULT_IPV4;
                ipv6 = rec.getIpAddress();
            }

            writer.writeNext(new String [] {
                    ipv4,
                    ipv6,
                    abbreviate(rec.getProjectId()),
                    abbreviate(rec.getInstanceName()),
                    abbreviate(rec.getZone()),
                    abbreviate(rec.getNetwork()),
                    Long.toUnsignedString(rec.getSubnetworkId()),
                    abbreviate(rec.getSubnetName())
            });
        }
        // The writer is flushed but not closed, because closing the CSVWriter would also close
        // out, which belongs to the caller.
        writer.flush();
    }

    /**
     * Limits text fields to 63 characters; a 70-character name becomes its first 60 characters
     * plus "...", and null stays null.
     */
    private static String abbreviate(String val) {
        return StringUtils.abbreviate(val, 63);
    }
}
