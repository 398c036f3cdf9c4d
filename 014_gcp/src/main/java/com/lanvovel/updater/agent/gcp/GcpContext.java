/*
 * Keeps two shared in-memory caches: GCP subnets keyed by an id that is handled as an unsigned
 * 64-bit number, and a set of project ids stored as the keys of a map. Subnet rows enter through
 * importSubnets as string arrays and leave through exportSubnets as sorted CSV text, and project
 * ids take the same route through importProjectIds and exportProjectIds. Both fields are volatile,
 * so a map swapped in by setSubnetCache or importProjectIds is seen by other threads. The default
 * ConcurrentHashMaps let addSubnet, addProjectId and importSubnets insert entries from several
 * threads.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.gcp.entity.SubnetEntity;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GcpContext {

    private static final Log log = LogFactory.getLog(GcpContext.class);

    private volatile Map<Long, SubnetEntity> subnetCache = new ConcurrentHashMap<>();
    private volatile Map<String, Object> projectIds = new ConcurrentHashMap<>();

    public int getSubnetsSize() {
        return subnetCache.size();
    }

    public SubnetEntity getSubnet(Long key) {
        return subnetCache.get(key);
    }

    public void addSubnet(SubnetEntity s) {
        subnetCache.put(s.getId(), s);
    }

    public void setSubnetCache(Map<Long, SubnetEntity> cache) {
        this.subnetCache = cache;
    }

    /**
     * Merges records into the cache and returns only the entries that already existed, with their
     * exporter IPv4 refreshed; new subnets are inserted but left out of the result. Column 0 holds
     * the id and column 5 the exporter address, and columns 1 to 4 go to the SubnetEntity
     * constructor in order. A record whose id is empty is logged and skipped.
     */
    public Map<Long, SubnetEntity> importSubnets(List<DataRecordDto> records) {
        Map<Long, SubnetEntity> updated = new HashMap<>();

        SubnetEntity e;
        for (DataRecordDto r : records) {
            String [] values = r.getStringValues();
            if (StringUtils.isEmpty(values[0])) {
                log.warn("subnets data set: empty id: " + r);
                continue;
            }
            // An unsigned parse accepts ids above Long.MAX_VALUE: "18446744073709551615" is stored
            // as -1L and written back unchanged by toUnsignedString in exportSubnets.
            Long id = Long.parseUnsignedLong(values[0]);
            int expIp = InetAddressUtils.ip4StringToInt(values[5]);

            // The lookup and putIfAbsent are not atomic together, so a non-null result from
            // putIfAbsent means another thread inserted the same id in between; that entry is then
            // updated like an existing one.
            if ((e = getSubnet(id)) != null) {
                e.setExporterIPv4(expIp);
                updated.put(id, e);
            } else if ((e = subnetCache.putIfAbsent(id,
                    new SubnetEntity(id, values[1], values[2], values[3], values[4],
                            true, null, expIp))) != null) {
                log.warn("subnet cache concurrent import");
                e.setExporterIPv4(expIp);
                updated.put(id, e);
            }
        }

        return updated;
    }

    /**
     * Writes only entries whose isFlowLogsEnabled is true, ordered by project id, then region,
     * name and CIDR range, all compared case-sensitively. A subnet with no exporter IPv4 is
     * written with IExporterIPAware.DEFAULT_EXPORTER_ADDRESS.
     */
    public String exportSubnets() throws IOException {
        StringBuilderWriter buf = new StringBuilderWriter();
        // Closing the CSVWriter at the end of the try block flushes its rows into buf before
        // toString reads it.
        try (CSVWriter writer = new CSVWriter(buf)) {
            subnetCache.values().stream()
                .filter(SubnetEntity::isFlowLogsEnabled)
                .sorted((v1, v2) -> {
                    int cmp = Strings.CS.compare(v1.getProjectId(), v2.getProjectId());
                    if (cmp != 0) {
                        return cmp;
                    }

                    cmp = Strings.CS.compare(v1.getRegion(), v2.getRegion());
                    if (cmp != 0) {
                        return cmp;
                    }

                    cmp = Strings.CS.compare(v1.getName(), v2.getName());
                    if (cmp != 0) {
                        return cmp;
                    }

                    return Strings.CS.compare(v1.getIpCidrRange(), v2.getIpCidrRange());
                })
                .forEach(v -> writer.writeNext(new String [] {
                Long.toUnsignedString(v.getId()),
                v.getProjectId(),
                v.getName(),
                v.getRegion(),
                v.getIpCidrRange(),
                InetAddressUtils.ip4ToString((v.getExporterIPv4() != null)
                        ? v.getExporterIPv4()
                        : IExporterIPAware.DEFAULT_EXPORTER_ADDRESS) }));
        }
        return buf.toString();
    }

    /**
     * Builds a new map and swaps it in as a whole, so readers see either the old set or the new
     * one, never a partial one; ids missing from records are dropped. Each id is stored as its own
     * value because only the keys are used.
     */
    public void importProjectIds(List<DataRecordDto> records) {
        Map<String, Object> projectIds = new ConcurrentHashMap<>();

        for (DataRecordDto r : records) {
            String prId = r.getValue(0);
            projectIds.put(prId, prId);
        }

        this.projectIds = projectIds;
    }

    public String exportProjectIds() throws IOException {
        StringBuilderWriter buf = new StringBuilderWriter();
        try (CSVWriter writer = new CSVWriter(buf)) {
            projectIds.keySet().stream()
                .sorted(String::compareTo)
                .forEach(v -> writer.writeNext(new String [] { v }));

        }
        return buf.toString();
    }

    /**
     * Returns a live key view of the current map; after importProjectIds swaps maps, a view taken
     * earlier still reflects the old map.
     */
    public Set<String> getProjectIds() {
        return projectIds.keySet();
    }

    public int getProjectIdsSize() {
        return projectIds.size();
    }

    /**
     * Returns true only when the id was not present before; duplicates leave the set unchanged.
     */
    public boolean addProjectId(String projectId) {
        return projectIds.putIfAbsent(projectId, projectId) == null;
    }
}
