/*
 * Static helpers for GcpAgent. They define its two watch lists, turn a zone name into its region,
 * flag duplicate instance records by status, and reduce route lists to ranges that don't overlap.
 * The only state kept between calls is the fixed table of status weights.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.updater.agent.gcp.entity.GcpRoute;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GcpAgentUtils {

    private static final Log log = LogFactory.getLog(GcpAgentUtils.class);
    /**
     * Field length given to every string column of both watch lists.
     */
    private static final int MAX_ID_LENGTH = 64;
    /**
     * When instance records share a key, the lower weight wins: RUNNING ranks best, the stopped
     * states share the worst weight in the table, and any status missing from the table ranks
     * below all of them.
     */
    private static final Map<String, Integer> INST_STATUS_WEIGHT = new HashMap<>();

    static {
        INST_STATUS_WEIGHT.put("RUNNING", 1);
        INST_STATUS_WEIGHT.put("STAGING", 2);
        INST_STATUS_WEIGHT.put("PROVISIONING", 3);
        INST_STATUS_WEIGHT.put("SUSPENDING", 4);
        INST_STATUS_WEIGHT.put("SUSPENDED", 4);
        INST_STATUS_WEIGHT.put("STOPPING", 5);
        INST_STATUS_WEIGHT.put("STOPPED", 5);
        INST_STATUS_WEIGHT.put("TERMINATED", 5);
    }

    private GcpAgentUtils() {
    }

    /**
     * Watch list 1 has a single string column and is enabled by default.
     */
    public static WatchListDto buildProjectWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Collections.singletonList(buildStringField(MAX_ID_LENGTH)));

        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Collections.singletonList(new WLFieldOption("Project ID", WLFieldOptionStatus.ENABLED)));
        WatchListDto wl = new WatchListDto(1, "Projects", wlTmpl);
        wl.setEnabled(true);
        return wl;
    }

    /**
     * Watch list 2 is disabled by default. Its field options follow the template fields position
     * by position: the ID column is HIDDEN, the four string columns are DISABLED, and only the
     * exporter IPv4 column is ENABLED.
     */
    public static WatchListDto buildVpcWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(buildUint64Field(),
                buildStringField(MAX_ID_LENGTH),
                buildStringField(MAX_ID_LENGTH),
                buildStringField(MAX_ID_LENGTH),
                buildStringField(MAX_ID_LENGTH),
                buildExporterIpv4Field()));

        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(new WLFieldOption("ID", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Project ID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Subnetwork name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("IP address range", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("IPFIX exporter IP", WLFieldOptionStatus.ENABLED)));
        WatchListDto wl = new WatchListDto(2, "IPFIX exporters", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Fixed 4-byte column for an IPv4 address.
     */
    private static TemplateField buildExporterIpv4Field() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(InformationElement.IPFIX_exporterIPv4Address.getId(), 0);
        fldDef.setType(new TmplIPv4FieldTypeDto("ipv4"));
        fldDef.setLength(4);
        return new TemplateField(fldDef, 4);
    }

    /**
     * Every string column uses the same information element and differs only in length.
     */
    private static TemplateField buildStringField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(InformationElement.IPFIX_applicationDescription.getId(), 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }

    /**
     * Eight-byte numeric column.
     */
    private static TemplateField buildUint64Field() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(148, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("uint64", 0L, -1L));
        return new TemplateField(fldDef, 8);
    }

    /**
     * Cuts off the part after the last hyphen, so us-central1-a gives us-central1. A zone with no
     * hyphen gives null, and a null zone throws NullPointerException.
     */
    public static String zoneToRegion(String zone) {
        int idx = zone.lastIndexOf((byte) '-');
        if (idx < 0) {
            return null;
        }
        return zone.substring(0, idx);
    }

    /**
     * Walks the list once and keeps, for each key, the record with the lowest status weight,
     * flagging the other one. On a tie the later record wins and the earlier one is flagged.
     * Example: STOPPED and then RUNNING under one key give weights 5 and 1; since 1 <= 5, RUNNING
     * stays in the map and STOPPED is flagged. Flags are only ever set, never cleared.
     */
    public static void markDuplicateWLRecords(List<WLRecord> wlRecords) {
        Map<String, WLRecord> recordsMap = new HashMap<>();
        for (WLRecord rec : wlRecords) {
            String key = rec.getWLKey();
            WLRecord prev = recordsMap.get(key);
            if (prev != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Duplicate records: " + prev + " and " + rec);
                }
                if (getWeight(rec) <= getWeight(prev)) {
                    recordsMap.put(key, rec);
                    prev.setDuplicate(true);
                } else {
                    rec.setDuplicate(true);
                }
            } else {
                recordsMap.put(key, rec);
            }
        }
    }

    private static int getWeight(WLRecord rec) {
        Integer w = INST_STATUS_WEIGHT.get(rec.getStatus());
        // An unknown or null status maps to Integer.MAX_VALUE.
        return (w != null) ? w : Integer.MAX_VALUE;
    }

    /**
     * Sorts the list in place by source subnet, then range start, then range index, comparing the
     * values as unsigned. Within one subnet, a route is kept only when its start lies above the
     * end of the last kept route, so ranges count as inclusive and the route sorted earlier wins
     * an overlap. The copy is made only when needed: with no overlap the sorted input list is
     * returned, and a null or empty list comes back unchanged.
     */
    public static List<GcpRoute> disjointRoutes(List<GcpRoute> routes) {
        if (CollectionUtils.isEmpty(routes)) {
            return routes;
        }
        routes.sort((first, second) -> {
            int cmp = Long.compareUnsigned(first.getSrcSubnetId(), second.getSrcSubnetId());
            if (cmp != 0) {
                return cmp;
            }
            cmp = Integer.compareUnsigned(first.getRange().getLow(), second.getRange().getLow());
            if (cmp != 0) {
                return cmp;
            }
            return Integer.compare(first.getRange().getIndex(), second.getRange().getIndex());
        });
        GcpRoute prev = routes.get(0);
        List<GcpRoute> disjointRoutes = null;
        for (int i = 1; i < routes.size(); ++i) {
            var r = routes.get(i);
            // Example, one subnet with ranges 10-20, 15-30 and 31-40: 20 is not below 15, so 15-30
            // is dropped; 20 is below 31, so 10-20 is added and 31-40 becomes prev, which is added
            // after the loop.
            if ((r.getSrcSubnetId() != prev.getSrcSubnetId()) || (Integer.compareUnsigned(prev.getRange().getHigh(), r.getRange().getLow()) < 0)) {
                if (disjointRoutes != null) {
                    disjointRoutes.add(prev);
                }
                prev = r;
            } else {
                log.warn("routes intersection: " + prev + " and " + r);
                if (disjointRoutes == null) {
                    disjointRoutes = new ArrayList<>(routes.size());
                    // Before the first overlap, prev is always routes[i - 1], so copying indexes 0
                    // to i - 2 captures every route kept so far; prev itself is added later.
                    for (int j = 0; j < i - 1; ++j) {
                        disjointRoutes.add(routes.get(j));
                    }
                }
            }
        }
        // The last kept route is still held in prev and has not been added yet.
        if (disjointRoutes != null) {
            disjointRoutes.add(prev);
        }
        return (disjointRoutes != null) ? disjointRoutes : routes;
    }
}
