/*
 * Maps a VCN flow log to the exporter IP of its subnet, using the subnet table held in OciContext.
 * As a side effect, it stamps the flow log with VCN and subnet hashes. When the subnet is unknown
 * or missing, it falls back to the interface's default exporter address.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.updater.agent.oci.entity.OciSubnet;
import com.lanvovel.updater.agent.oci.entity.VcnFlowLog;

/**
 * Resolves exporter IPs from the known VCN subnets.
 */
public class ExporterIpProvider implements IExporterIPAware<VcnFlowLog> {
    private final OciContext context;

    public ExporterIpProvider(OciContext context) {
        this.context = context;
    }

    @Override
    public Integer getExpIPFromCache(VcnFlowLog flowLog) {
        // No caching is done here, so every call repeats the subnet lookup in getExpIP.
        return getExpIP(flowLog);
    }

    @Override
    public int getExpIP(VcnFlowLog flowLog) {
        // A flow log with no subnet id gets no hashes and receives the default address.
        if (flowLog.getSubnetId() != null) {
            final OciSubnet subnet = context.getSubnetById(flowLog.getSubnetId());
            if (subnet != null) {
                flowLog.setVcnIdHash(subnet.getVcnIdHash());
                flowLog.setSubnetIdHash(subnet.getSubnetIdHash());
                return subnet.getRouterIp();
            } else {
                // For a subnet id not yet known to the context, only the subnet hash is derived,
                // from the id itself. The VCN hash stays as it was, and the default address is
                // returned.
                flowLog.setSubnetIdHash(OciAgentUtils.getOcidHash(flowLog.getSubnetId()));
            }
        }
        return DEFAULT_EXPORTER_ADDRESS;
    }
}
