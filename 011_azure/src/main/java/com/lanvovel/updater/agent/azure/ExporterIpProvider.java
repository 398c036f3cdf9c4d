package com.lanvovel.updater.agent.azure;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;
import com.lanvovel.updater.agent.azure.entity.VNet;

/**
 * Resolves a flow record's VNet, by the MAC of its interface or else by its VNet id, and yields
 * that VNet's exporter IP.
 */
public class ExporterIpProvider implements IExporterIPAware<AzureFlowLog> {
    private final AzureContext context;

    public ExporterIpProvider(AzureContext context) {
        this.context = context;
    }

    @Override
    public Integer getExpIPFromCache(AzureFlowLog flowLog) {
        return getExpIP(flowLog);
    }

    /**
     * A known VNet sets the record's VNet hash and gives its exporter IP. An unknown one only gets
     * the hash of its id, when the record has one, and the default address is returned.
     */
    @Override
    public int getExpIP(AzureFlowLog flowLog) {
        VNet vnet = null;
        if (flowLog.getMacAddress() != null) {
            vnet = context.getNetworkByMac(AzureAgentUtils.formatMacAddress(flowLog.getMacAddress()));
        }
        if (vnet == null && flowLog.getVnetId() != null) {
            vnet = context.getNetworkById(flowLog.getVnetId().toLowerCase());
        }
        if (vnet != null) {
            flowLog.setVnetHash(vnet.getHash());
            return vnet.getExporterIPv4();
        }
        if (flowLog.getVnetId() != null) {
            flowLog.setVnetHash(AzureAgentUtils.getResourceHash(flowLog.getVnetId()));
        }
        return DEFAULT_EXPORTER_ADDRESS;
    }
}
