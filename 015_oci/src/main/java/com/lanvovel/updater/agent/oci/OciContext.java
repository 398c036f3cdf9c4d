/*
 * In-memory view of OCI resources: concurrent maps of VCNs, subnets and streams keyed by entity
 * id, the IPv4 and IPv6 route lists, and a queue of received raw messages. Entities are added with
 * the put methods. The remove methods then drop entries for one compartment and region whose
 * version differs from a given one. Export methods turn the maps into sorted string rows in the
 * column order of the watch lists built by OciAgentUtils. importStreams reads rows in the stream
 * layout back to update each stream's enabled flag.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataRecordValuesComparator;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.QueueWithSizeStat;
import com.lanvovel.updater.agent.oci.entity.AbstractOciEntity;
import com.lanvovel.updater.agent.oci.entity.OciCompartment;
import com.lanvovel.updater.agent.oci.entity.OciRegion;
import com.lanvovel.updater.agent.oci.entity.OciStream;
import com.lanvovel.updater.agent.oci.entity.OciSubnet;
import com.lanvovel.updater.agent.oci.entity.OciTenancy;
import com.lanvovel.updater.agent.oci.entity.OciVcn;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OciContext {
    private static final Log log = LogFactory.getLog(OciContext.class);
    /**
     * Caps the rows returned by exportNetworks and exportSubnets; exportStreams has no cap.
     */
    private static final int MAX_EXPORT_RECORDS = 2000;

    private final Map<String, OciVcn> vnetMap = new ConcurrentHashMap<>();
    private final Map<String, OciStream> streamMap = new ConcurrentHashMap<>();
    private final Map<String, OciSubnet> subnetMap = new ConcurrentHashMap<>();
    private final QueueWithSizeStat<byte[]> receivedMessages = new QueueWithSizeStat<>();
    /**
     * Plain fields rather than concurrent structures; the setters replace them whole and clear
     * resets them to null.
     */
    private List<Route4> routes;
    private List<Route6> routes6;

    /**
     * Routes read as null after this until they are set again; the stream map is not emptied here.
     */
    public void clear() {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Clear %d VCNs, %d subnets, %s received messages", vnetMap.size(), subnetMap.size(),
                    receivedMessages.size()));
        }
        routes = null;
        routes6 = null;
        vnetMap.clear();
        subnetMap.clear();
        receivedMessages.clear();
    }

    public QueueWithSizeStat<byte[]> getReceivedMessages() {
        return receivedMessages;
    }

    public List<Route4> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route4> routes) {
        this.routes = routes;
    }

    public List<Route6> getRoutes6() {
        return routes6;
    }

    public void setRoutes6(List<Route6> routes6) {
        this.routes6 = routes6;
    }

    public int getVcnSize() {
        return vnetMap.size();
    }

    /**
     * Returns the map's live values view, so later puts and removes show through it.
     */
    public Collection<OciVcn> getAllVcns() {
        return vnetMap.values();
    }

    public OciVcn getVcnById(String id) {
        return vnetMap.get(id);
    }

    /**
     * A later put with the same id replaces the earlier entity.
     */
    public void putVcn(OciVcn vnet) {
        vnetMap.put(vnet.getId(), vnet);
    }

    public Collection<OciStream> getAllStreams() {
        return streamMap.values();
    }

    public OciStream getStreamById(String id) {
        return streamMap.get(id);
    }

    public void putStream(OciStream stream) {
        streamMap.put(stream.getId(), stream);
    }

    public Collection<OciSubnet> getAllSubnets() {
        return subnetMap.values();
    }

    public OciSubnet getSubnetById(String id) {
        return subnetMap.get(id);
    }

    public void putSubnet(OciSubnet subnet) {
        subnetMap.put(subnet.getId(), subnet);
    }

    public void removeVcns(String compartmentId, OciRegion region, int version) {
        remove(vnetMap, compartmentId, region, version);
    }

    public void removeStreams(String compartmentId, OciRegion region, int version) {
        remove(streamMap, compartmentId, region, version);
    }

    public void removeSubnets(String compartmentId, OciRegion region, int version) {
        remove(subnetMap, compartmentId, region, version);
    }

    /**
     * Removes each entry in the given compartment and region whose version is not the given one;
     * entries elsewhere are kept whatever their version. Example: with version 5, an entry of that
     * compartment and region at version 4 is removed and one at version 5 stays. compartmentId and
     * region must not be null, since equals is called on them.
     */
    private void remove(Map<String, ? extends AbstractOciEntity> entities, String compartmentId, OciRegion region,
            int version) {
        entities.entrySet().removeIf(entry -> {
            AbstractOciEntity e = entry.getValue();
            return compartmentId.equals(e.getCompartment().getId()) && region.equals(e.getRegion())
                    && entry.getValue().getVersion() != version;
        });
    }

    /**
     * Builds one five-column row per VCN, sorts the rows and returns at most 2000 of them. Above
     * that the result is a subList view of the sorted list, so 2500 VCNs yield sorted rows 0 to
     * 1999.
     */
    public List<DataRecordDto> exportNetworks() {
        List<DataRecordDto> records = new ArrayList<>(vnetMap.size());
        vnetMap.forEach((id, vnet) -> {
            records.add(new DataRecordDto(new String[]{
                    vnet.getTenancy().getName(),
                    vnet.getCompartment().getName(),
                    vnet.getRegion().getName(),
                    vnet.getName(),
                    vnet.getCidr()}));
        });
        records.sort(new DataRecordValuesComparator());
        return records.size() <= MAX_EXPORT_RECORDS ? records : records.subList(0, MAX_EXPORT_RECORDS);
    }

    public List<DataRecordDto> exportSubnets() {
        List<DataRecordDto> records = new ArrayList<>(subnetMap.size());
        subnetMap.forEach((id, subnet) -> {
            // A subnet whose VCN is missing from the map is still exported, with "unknown" as the
            // VCN name.
            OciVcn vcn = getVcnById(subnet.getVcnId());
            records.add(new DataRecordDto(new String[]{
                    subnet.getTenancy().getName(),
                    subnet.getCompartment().getName(),
                    subnet.getRegion().getName(),
                    vcn != null ? vcn.getName() : "unknown",
                    subnet.getName(),
                    subnet.getCidr(),
                    InetAddressUtils.ip4ToString(subnet.getRouterIp())}));
        });
        records.sort(new DataRecordValuesComparator());
        return records.size() <= MAX_EXPORT_RECORDS ? records : records.subList(0, MAX_EXPORT_RECORDS);
    }

    /**
     * Rows follow the exportStreams layout: index 0 is the stream id and index 9 holds the enabled
     * flag. A row with an empty id is skipped. A known stream whose flag differs is replaced by a
     * copy with the new flag, and an unknown stream is added at version 0 from the row's columns.
     * Returns true if a flag changed, an enabled new stream was added or the final loop disabled a
     * stream. Each row needs at least ten values.
     */
    public boolean importStreams(List<DataRecordDto> records) {
        boolean hasChanges = false;
        Set<String> enabledStreamIds = new HashSet<>();
        for (DataRecordDto r : records) {
            String[] values = r.getStringValues();
            String id = values[0];
            if (StringUtils.isEmpty(id)) {
                log.warn("Stream data set: empty id: " + r);
                continue;
            } else {
                // Any value other than "1", such as "0", means disabled.
                boolean enabled = "1".equals(values[9]);
                OciStream s = getStreamById(id);
                if (s != null) {
                    if (s.isEnabled() != enabled) {
                        putStream(s = new OciStream(s, enabled));
                        hasChanges = true;
                    }
                } else {
                    putStream(s = new OciStream(
                            id,
                            new OciTenancy(values[1], values[2]),
                            new OciCompartment(values[3], values[4]),
                            new OciRegion(values[5], values[6]),
                            values[8],
                            values[7],
                            enabled, 0)
                    );
                    // A new stream that is disabled is stored but does not count as a change.
                    if (enabled) {
                        hasChanges = true;
                    }
                }
                if (s.isEnabled()) {
                    enabledStreamIds.add(s.getId());
                }
            }
        }
        // Streams still enabled in the map but not enabled by any row are disabled. Example: B was
        // enabled and is missing from the rows, so B is replaced by a disabled copy and the method
        // returns true. setValue on a ConcurrentHashMap entry writes through to the map.
        for (Map.Entry<String, OciStream> entry : streamMap.entrySet()) {
            if (entry.getValue().isEnabled() && !enabledStreamIds.contains(entry.getKey())) {
                hasChanges = true;
                log.warn("Stream " + entry.getValue().getId() + " is enabled but is not in the streams data set");
                entry.setValue(new OciStream(entry.getValue(), false));
            }
        }
        return hasChanges;
    }

    /**
     * Writes every stream, with no cap, as ten columns in the order importStreams reads them.
     */
    public List<DataRecordDto> exportStreams() {
        List<DataRecordDto> records = new ArrayList<>(vnetMap.size());
        streamMap.forEach((id, s) -> {
            records.add(new DataRecordDto(new String[]{
                    s.getId(),
                    s.getTenancy().getId(),
                    s.getTenancy().getName(),
                    s.getCompartment().getId(),
                    s.getCompartment().getName(),
                    s.getRegion().getId(),
                    s.getRegion().getName(),
                    s.getEndpoint(),
                    s.getName(),
                    s.isEnabled() ? "1" : "0"}));
        });
        records.sort(new DataRecordValuesComparator());
        return records;
    }
}
