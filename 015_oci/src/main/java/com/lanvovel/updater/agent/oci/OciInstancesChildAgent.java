/*
 * Writes the OCI compute-instance records taken from OciAgentContext as CSV rows for a watch list,
 * under the OCI parent agent. Concrete subclasses supply the agent, module and watch-list ids. The
 * agent can be scheduled when its status is ENABLED or DISABLED and not in any other status.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.oci.entity.WLRecord;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

abstract class OciInstancesChildAgent extends ParentAwareAgent {
    /**
     * Placeholders written into whichever address column a record does not use, so every row
     * carries both an IPv4 and an IPv6 value.
     */
    private static final String DEFAULT_IPV4 = "0.0.0.0";
    private static final String DEFAULT_IPV6 = "::";

    @Override
    public Integer getParentId() {
        return OciAgent.AGENT_ID;
    }

    @Override
    public String getName() {
        return "OCI compute instances monitor";
    }

    @Override
    public boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
    }

    /**
     * Writes eleven columns per record and skips records flagged as duplicates, as
     * markDuplicateWLRecords flags them. Names are cut to 63 characters and regions to 32. Hashes
     * are written as unsigned decimals, so a long of -1 becomes 18446744073709551615.
     */
    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);
        List<WLRecord> records = OciAgentContext.getWlRecords();
        CSVWriter writer = new CSVWriter(out);
        for (WLRecord rec : records) {
            if (rec.isDuplicate()) {
                continue;
            }
            String ipv4;
            String ipv6;
            if (OciAgentUtils.isIPv4(rec.getIpAddress())) {
                ipv4 = rec.getIpAddress();
                ipv6 = DEFAULT_IPV6;
            } else {
                ipv4 = DEFAULT_IPV4;
                ipv6 = rec.getIpAddress();
            }
            // A missing or IPv6 public address is written as 0.0.0.0.
            String publicIp = rec.getPublicIpAddress() != null && OciAgentUtils.isIPv4(rec.getPublicIpAddress())
                    ? rec.getPublicIpAddress() : DEFAULT_IPV4;
            writer.writeNext(new String[]{
                    ipv4,
                    ipv6,
                    publicIp,
                    OciAgentUtils.abbreviateName(rec.getInstanceName()),
                    OciAgentUtils.abbreviateName(rec.getSubnetName()),
                    OciAgentUtils.abbreviateName(rec.getVcnName()),
                    OciAgentUtils.abbreviateName(rec.getCompartmentName()),
                    OciAgentUtils.abbreviateName(rec.getTenancy()),
                    OciAgentUtils.abbreviateRegion(rec.getRegion()),
                    Long.toUnsignedString(rec.getVcnIdHash()),
                    Long.toUnsignedString(rec.getSubnetIdHash())
            });
        }
        // Flushes without closing, so the caller's Writer stays open.
        writer.flush();
    }
}
