/*
 * Static helpers for the OCI agent. Four builders define watch lists for credential profiles,
 * VCNs, subnets and streams; each pairs a list of typed template fields with a list of labelled
 * column options of the same length, by position. Other helpers hash and shorten OCID strings,
 * intersect IPv4 and IPv6 ranges, and flag duplicate instance records. The abbreviate methods use
 * the same length constants as the field builders. The class holds no mutable state; the only
 * shared values are constants, one of them a consumer id drawn once when the class loads.
 */
package com.lanvovel.updater.agent.oci;

import com.google.common.hash.Hashing;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.oci.entity.WLRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OciAgentUtils {
    private static final Log log = LogFactory.getLog(OciAgentUtils.class);
    public static final int MAX_OCID_LENGTH = 256;
    /**
     * Length limits shared by the string template fields and the abbreviate methods: 32 for
     * regions, 63 for names and 256 for other strings.
     */
    private static final int MAX_REGION_LENGTH = 32;
    private static final int MAX_NAME_LENGTH = 63;
    private static final int MAX_STR_LENGTH = 256;

    /**
     * Generated once when the class loads, so every caller in one process run sees the same id and
     * each new run gets a different one.
     */
    public static final String STREAM_CONSUMER_ID = UUID.randomUUID().toString();
    public static final String STREAM_GROUP_NAME = "EDFN";
    public static final long CONNECTION_TIMEOUT_SEC = 20;

    /**
     * Builds watch list 1, created enabled, whose seven template fields pair by position with the
     * seven option labels. The sixth column is a password field and the last is capped at 32
     * characters. Adding a column means adding to both lists at the same index.
     */
    static WatchListDto buildProfilesWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildPasswordField(MAX_STR_LENGTH),
                buildStringField(MAX_REGION_LENGTH)
        ));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Profile name"),
                new WLFieldOption("Tenancy OCID"),
                new WLFieldOption("User OCID"),
                new WLFieldOption("Public key MD5 fingerprint"),
                new WLFieldOption("Private key PEM file path"),
                new WLFieldOption("Private key passphrase"),
                new WLFieldOption("Default region")
        ));
        WatchListDto wl = new WatchListDto(1, "OCI credentials", wlTmpl);
        wl.setEnabled(true);
        return wl;
    }

    /**
     * Builds watch list 2, created disabled, with five DISABLED columns in the same order as the
     * five values OciContext.exportNetworks writes per VCN.
     */
    static WatchListDto buildVcnWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_REGION_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH)
        ));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Tenancy Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Compartment Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VCN name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("CIDR", WLFieldOptionStatus.DISABLED)
        ));
        WatchListDto wl = new WatchListDto(2, "Virtual Cloud Networks", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds watch list 3 with seven DISABLED columns, in the same order as the values
     * OciContext.exportSubnets writes, ending with the router IP as text.
     */
    static WatchListDto buildSubnetWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_REGION_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH)
        ));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Tenancy Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Compartment Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VCN name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Subnet name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("CIDR", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Virtual Router IP", WLFieldOptionStatus.DISABLED)
        ));
        WatchListDto wl = new WatchListDto(3, "VCN Subnets", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds watch list 4 with ten columns, in the order OciContext.exportStreams writes them and
     * importStreams reads them back. Id columns are HIDDEN and name columns DISABLED. Only the
     * last column, a 0/1 bit field, has status ENABLED, and importStreams reads "1" in that column
     * as enabled.
     */
    static WatchListDto buildStreamWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_REGION_LENGTH),
                buildStringField(MAX_REGION_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildStringField(MAX_STR_LENGTH),
                buildBitField()
        ));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Stream OCID", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Tenancy OCID", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Tenancy Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Compartment OCID", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Compartment Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region ID", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Stream endpoint", WLFieldOptionStatus.HIDDEN),
                new WLFieldOption("Stream Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Enabled", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(4, "Streams", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds a 4-byte IPv4 field, setting the length both on the definition and on the template
     * field.
     */
    private static TemplateField buildExporterIpv4Field() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(
                InformationElement.IPFIX_exporterIPv4Address.getId(), 0);
        fldDef.setType(new TmplIPv4FieldTypeDto("ipv4"));
        fldDef.setLength(4);
        return new TemplateField(fldDef, 4);
    }

    /**
     * Every string column uses the same information element id, so columns differ only by their
     * position and the maximum length passed in.
     */
    private static TemplateField buildStringField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(
                InformationElement.IPFIX_applicationDescription.getId(), 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }

    /**
     * A one-byte numeric field whose allowed values run from 0 to 1.
     */
    private static TemplateField buildBitField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(
                InformationElement.IPFIX_flowDirection.getId(), 0);
        fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));
        return new TemplateField(fldDef, 1);
    }

    /**
     * Unlike the other factories, this one uses fixed literal ids in the definition instead of
     * taking them from InformationElement.
     */
    private static TemplateField buildPasswordField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, length);
    }

    /**
     * Maps an OCID to 64 bits with SipHash-2-4 over its US-ASCII bytes. Null or empty input gives
     * 0. If hashing throws, the int String.hashCode is returned instead, widened to long.
     */
    public static long getOcidHash(String id) {
        if (StringUtils.isEmpty(id)) {
            return 0;
        }
        try {
            return Hashing.sipHash24().hashString(id, StandardCharsets.US_ASCII).asLong();
        } catch (Exception e) {
            log.debug("OCID hashing failed: " + e);
            return id.hashCode();
        }
    }

    /**
     * Keeps the last 8 characters; a shorter string comes back whole and null stays null.
     */
    public static String truncateOcid(String id) {
        return StringUtils.right(id, 8);
    }

    /**
     * @param address string representation of IPv4 or IPv6
     * @return true if the specified string is an IPv4 address
     */
    public static boolean isIPv4(String address) {
        // Any string without a colon counts as IPv4, so the format is not checked, and a null
        // address throws NullPointerException.
        return address.indexOf(':') < 0;
    }

    public static IP4Range intersection(IP4Range range1, IP4Range range2) {
        if (range1 == null || range2 == null) {
            return null;
        }
        int cmpL = Integer.compareUnsigned(range1.getLow(), range2.getLow());
        int cmpH = Integer.compareUnsigned(range1.getHigh(), range2.getHigh());
        if (cmpL >= 0 && cmpH <= 0) {
            return range1;
        }
        if (cmpL <= 0 && cmpH >= 0) {
            return range2;
        }
        int low = cmpL < 0 ? range2.getLow() : range1.getLow();
        int high = cmpH < 0 ? range1.getHigh() : range2.getHigh();
        return Integer.compareUnsigned(low, high) <= 0
                ? new IP4Range(Math.max(range1.getIndex(), range2.getIndex()), low, high)
                : null;
    }

    /**
     * Same steps as the IPv4 overload, with bounds ordered by Int128.compareTo.
     */
    public static IP6Range intersection(IP6Range range1, IP6Range range2) {
        if (range1 == null || range2 == null) {
            return null;
        }
        int cmpL = range1.getLow().compareTo(range2.getLow());
        int cmpH = range1.getHigh().compareTo(range2.getHigh());
        if (cmpL >= 0 && cmpH <= 0) {
            return range1;
        }
        if (cmpL <= 0 && cmpH >= 0) {
            return range2;
        }
        Int128 low = cmpL < 0 ? range2.getLow() : range1.getLow();
        Int128 high = cmpH < 0 ? range1.getHigh() : range2.getHigh();
        return low.compareTo(high) <= 0
                ? new IP6Range(Math.max(range1.getIndex(), range2.getIndex()), low, high)
                : null;
    }

    /**
     * Leaves exactly one unflagged record per address and VCN hash. An active record wins over an
     * inactive one, then a primary over a non-primary, and on a full tie the later record in list
     * order wins. Example: with A active and then B inactive, B is flagged; with A and B equal on
     * both flags, A is flagged and B takes its place in the map. Each new record is compared only
     * with the current winner for its key.
     */
    public static void markDuplicateWLRecords(List<WLRecord> wlRecords) {
        Map<String, WLRecord> recordsMap = new HashMap<>();
        for (WLRecord rec : wlRecords) {
            // Joining the address with the VCN hash means the same private address in two
            // different VCNs is not treated as a duplicate.
            String key = rec.getIpAddress() + "/" + rec.getVcnIdHash();
            WLRecord prev = recordsMap.get(key);
            if (prev != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Duplicate records: " + prev + " and " + rec);
                }
                boolean prevDuplicate;
                if (rec.isActive() != prev.isActive()) {
                    prevDuplicate = rec.isActive();
                } else if (rec.isPrimary() != prev.isPrimary()) {
                    prevDuplicate = rec.isPrimary();
                } else {
                    prevDuplicate = true;
                }
                if (prevDuplicate) {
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

    /**
     * abbreviate returns strings within the limit unchanged and cuts longer ones to exactly the
     * limit, ending in three dots; null stays null.
     */
    public static String abbreviateOcid(String id) {
        return StringUtils.abbreviate(id, MAX_STR_LENGTH);
    }

    public static String abbreviateName(String name) {
        return StringUtils.abbreviate(name, MAX_NAME_LENGTH);
    }

    public static String abbreviateRegion(String region) {
        return StringUtils.abbreviate(region, MAX_REGION_LENGTH);
    }
}
