package com.lanvovel.updater.agent.azure;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.azure.entity.VNet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The agent's known virtual networks, by lower-cased resource id and by the upper-cased MAC of the
 * primary interfaces in them. The "IPFIX exporters" data set is exported from and imported into it.
 */
public class AzureContext {
    private static final Log log = LogFactory.getLog(AzureContext.class);

    /** Data set columns: subscription, region, resource group, VNet id, VNet name, exporter IPv4. */
    private static final int VNET_ID_COLUMN = 3;
    private static final int EXPORTER_IP_COLUMN = 5;

    private final Map<String, VNet> networks = new ConcurrentHashMap<>();
    private final Map<String, VNet> macNetworks = new ConcurrentHashMap<>();

    public VNet getNetworkById(String id) {
        return networks.get(id);
    }

    public VNet getNetworkByMac(String mac) {
        return macNetworks.get(mac);
    }

    public void putNetwork(VNet vnet) {
        networks.put(vnet.getId(), vnet);
    }

    public void putMacNetworkPair(String mac, VNet vnet) {
        macNetworks.put(mac, vnet);
    }

    /**
     * Drops the networks that the sync of this version did not see, and the MACs pointing at them.
     */
    public void removeNetworks(int version) {
        networks.values().removeIf(vnet -> vnet.getVersion() != version);
        macNetworks.values().removeIf(vnet -> networks.get(vnet.getId()) != vnet);
    }

    /**
     * Takes the exporter IPs the user set. A network not synced yet is kept with the row's values,
     * so the next sync keeps its exporter IP; a row whose IP does not parse is skipped.
     */
    public void importNetworks(List<DataRecordDto> records) {
        for (DataRecordDto rec : records) {
            final String[] values = rec.getStringValues();
            if (values == null || values.length <= EXPORTER_IP_COLUMN || StringUtils.isEmpty(values[VNET_ID_COLUMN])) {
                continue;
            }
            final int expIp;
            try {
                expIp = InetAddressUtils.ip4StringToInt(values[EXPORTER_IP_COLUMN]);
            } catch (RuntimeException e) {
                log.warn("Invalid exporter IP " + values[EXPORTER_IP_COLUMN] + " of the VNet " + values[VNET_ID_COLUMN]);
                continue;
            }
            final VNet old = networks.get(values[VNET_ID_COLUMN].toLowerCase());
            if (old != null) {
                old.setExporterIPv4(expIp);
            } else {
                final VNet vnet = new VNet(values[VNET_ID_COLUMN], values[4], values[1], values[2], values[0]);
                vnet.setExporterIPv4(expIp);
                putNetwork(vnet);
            }
        }
    }

    public List<DataRecordDto> exportNetworks() {
        final List<DataRecordDto> records = new ArrayList<>(networks.size());
        networks.values().stream().sorted(Comparator.comparing(VNet::getId)).forEach(vnet -> records.add(new DataRecordDto(new String[] {
                vnet.getSubscriptionId(),
                vnet.getRegion(),
                vnet.getResourceGroupName(),
                vnet.getId(),
                vnet.getName(),
                InetAddressUtils.ip4ToString(vnet.getExporterIPv4())
        })));
        return records;
    }
}
