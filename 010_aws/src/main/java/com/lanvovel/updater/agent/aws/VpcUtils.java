/*
 * Static helpers for the AWS agent. They mark duplicate watch-list records, build the fixed
 * watch-list definitions (credentials, roles, exporters, streams, log groups, queues) from
 * IPFIX-style template fields, and intersect, split and merge IPv4 and IPv6 address ranges of
 * routes. They also pull ENI ids and traffic types out of flow-log stream names. The route helpers
 * chain: disjointRoutes or disjointIpv6Routes delegates to a shared AwsDisjointRoutes instance,
 * and mergeRoutes or mergeIpv6Routes then joins neighbouring pieces of a sorted result. No mutable
 * state is kept apart from the logger and that shared splitter.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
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
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.Route;
import com.lanvovel.updater.agent.aws.entity.WLRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TrafficType;
import software.amazon.kinesis.metrics.MetricsLevel;

public final class VpcUtils {

    /**
     * Used only for trace output when duplicate records are found.
     */
    private static final Log log = LogFactory.getLog(VpcUtils.class);

    /**
     * Pipe-separated list of the three KCL metrics level names, passed as the second argument of
     * the string type built by buildKclMetricsLevelType.
     */
    private static final String KCL_METRICS_LEVELS = MetricsLevel.NONE.getName()
            + "|" + MetricsLevel.SUMMARY.getName()
            + "|" + MetricsLevel.DETAILED.getName();
    /**
     * One shared instance serves every caller of disjointRoutes and disjointIpv6Routes.
     */
    private static final AwsDisjointRoutes disjointRoutes = new AwsDisjointRoutes();

    public static final int MAX_NAME_LENGTH = 255;
    public static final int MAX_INST_ID_LENGTH = 32;
    public static final int MAX_REGION_LENGTH = 32;
    public static final int MAX_AWS_NAME_LENGTH = 32;

    /**
     * IE_VPC_ID_LENGTH is the number of trailing characters formatVpcId keeps.
     */
    public static final int IE_ACC_ID_LENGTH = 12;
    public static final int IE_VPC_ID_LENGTH = 22;
    public static final int IE_ENI_ID_LENGTH = 22;
    public static final int IE_SUBNET_ID_LENGTH = 24;
    public static final int IE_INSTANCE_ID_LENGTH = 19;

    public static final String DEFAULT_AWS_NAME = "AMAZON";

    /**
     * Equals 4, the length of the "eni-" prefix; it is both the start of the dash search and the
     * minimum name length.
     */
    private static final int ENI_ID_MIN_SIZE = "eni-".length();

    /**
     * Private constructor; the class only holds static members.
     */
    private VpcUtils() {
    }

    /**
     * Keeps one winner per VPC id and IP address, flags every loser through setDuplicate(true) on
     * the record itself, and returns the winners keyed by toWLKey. A record with an empty VPC id
     * is always flagged and never enters the map.
     */
    public static Map<String, WLRecord> markDuplicateWLRecords(List<WLRecord> wlRecords) {
        Map<String, WLRecord> recordsMap = new HashMap<>();
        for (WLRecord rec : wlRecords) {
            if (StringUtils.isEmpty(rec.getVpcId())) {
                rec.setDuplicate(true);
                continue;
            }
            final String key = toWLKey(rec.getVpcId(), rec.getIpAddress());
            WLRecord prev = recordsMap.get(key);
            if (prev != null) {
                if (log.isTraceEnabled()) {
                    log.trace("Duplicate records: " + prev + " and " + rec);
                }
                // When true, the incoming record replaces the stored one and the stored one is
                // flagged; when false, the incoming record is flagged.
                boolean duplicate;
                // Same instance: the newer record wins only if its account equals its owner id.
                if (StringUtils.equals(rec.getInstanceId(), prev.getInstanceId())) {
                    duplicate = StringUtils.equals(rec.getAccount(), rec.getOwnerId());
                } else if (rec.isActive() != prev.isActive()) {
                    duplicate = rec.isActive();
                } else {
                    duplicate = StringUtils.equals(rec.getAccount(), rec.getOwnerId());
                }

                if (duplicate) {
                    prev.setDuplicate(true);
                    recordsMap.put(key, rec);
                } else {
                    rec.setDuplicate(true);
                }
            } else {
                recordsMap.put(key, rec);
            }
        }
        return recordsMap;
    }

    static String toWLKey(String vpcId, String ip) {
        return vpcId + ip;
    }

    /**
     * Builds watch list 1, enabled. The template fields and the options are paired by position:
     * the third column, the secret access key, uses the password field type.
     */
    static WatchListDto buildProfilesWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildPasswordField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH)));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Profile name"),
                new WLFieldOption("Access key ID"),
                new WLFieldOption("Secret access key"),
                new WLFieldOption("Default region")
        ));
        WatchListDto wl = new WatchListDto(1, "AWS Credentials", wlTmpl);
        wl.setEnabled(true);
        return wl;
    }

    /**
     * Builds watch list 2, enabled, with two string columns of lengths 2048 and 1224 paired with
     * their options.
     */
    static WatchListDto buildRolesWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(2048),
                buildStringField(1224)));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Role ARN", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("External ID", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(2, "IAM Roles for delegated access", wlTmpl);
        wl.setEnabled(true);
        return wl;
    }

    /**
     * Builds watch list 3, created disabled. Only the last column, the exporter IPv4 address, has
     * an enabled option. The interface count uses the 0 to 0xffffffff number field.
     */
    static WatchListDto buildVpcWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildUint32Field(),
                buildExporterIpv4Field()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Account", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VPC Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VPC ID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Network Interfaces", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("IPFIX exporter IP", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(3, "IPFIX exporters", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds watch list 4, created disabled. Its last two columns are 0/1 bit fields whose options
     * are enabled.
     */
    static WatchListDto buildStreamWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildBitField(),
                buildBitField()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Account", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("User name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Enhanced Fan-Out", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Enabled", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(4, "Kinesis Streams", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds watch list 5, created disabled: five string columns plus one enabled bit column.
     */
    static WatchListDto buildCWLGroupWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildBitField()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Account", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("User name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("CWL group name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Subscription arn", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Enabled", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(5, "CloudWatch Log groups", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    /**
     * Builds watch list 6, created disabled, with the same column shapes as list 5.
     */
    static WatchListDto buildSqsWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(Arrays.asList(
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildStringField(MAX_NAME_LENGTH),
                buildBitField()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
                new WLFieldOption("Account", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("User name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("SQS name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("S3 buckets", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Enabled", WLFieldOptionStatus.ENABLED)
        ));
        WatchListDto wl = new WatchListDto(6, "S3 and SQS", wlTmpl);
        wl.setEnabled(false);
        return wl;
    }

    private static TemplateField buildExporterIpv4Field() {
        // Uses the exporter IPv4 information element id; the length is 4 bytes in both the
        // definition and the template field.
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(InformationElement.IPFIX_exporterIPv4Address.getId(), 0);
        fldDef.setType(new TmplIPv4FieldTypeDto("ipv4"));
        fldDef.setLength(4);
        return new TemplateField(fldDef, 4);
    }

    private static TemplateField buildStringField(int length) {
        // Every string column shares the same information element id; only the length passed in
        // differs.
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(InformationElement.IPFIX_applicationDescription.getId(), 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }

    private static TemplateField buildPasswordField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, length);
    }

    private static TemplateField buildBitField() {
        // A one-byte number type restricted to the range 0..1.
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));
        return new TemplateField(fldDef, 1);
    }

    private static TemplateField buildUint32Field() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(34, 0);
        // A four-byte number type covering the full unsigned 32-bit range.
        fldDef.setType(new TmplNumberFieldTypeDto("uint32", 0L, 0xffff_ffffL));
        return new TemplateField(fldDef, 4);
    }

    public static TmplFieldTypeDto buildKclMetricsLevelType() {
        return new TmplStringFieldTypeDto(null, KCL_METRICS_LEVELS);
    }

    /**
     * Returns the value of the first tag whose key is exactly "Name". It returns null when the
     * list is null or has no such tag.
     */
    public static String getNameTag(List<Tag> tags) {
        if (tags != null) {
            for (Tag t : tags) {
                if ("Name".equals(t.key())) {
                    return t.value();
                }
            }
        }
        return null;
    }

    /**
     * Keeps the last 22 characters. Shorter ids come back unchanged, and null stays null.
     */
    public static String formatVpcId(String vpcId) {
        return StringUtils.right(vpcId, VpcUtils.IE_VPC_ID_LENGTH);
    }

    /**
     * Any colon makes the address count as IPv6. The string is not otherwise validated, and a null
     * argument throws.
     */
    public static boolean isIPv4(String address) {
        return address.indexOf(':') < 0;
    }

    public static IP4Range rangesIntersection(IP4Range r1, IP4Range r2) {
        final int low = Integer.compareUnsigned(r1.getLow(), r2.getLow()) > 0 ? r1.getLow() : r2.getLow();
        final int high = Integer.compareUnsigned(r1.getHigh(), r2.getHigh()) < 0 ? r1.getHigh() : r2.getHigh();
        if (Integer.compareUnsigned(low, high) > 0) {
            return null;
        }
        return new IP4Range(Math.max(r1.getIndex(), r2.getIndex()), low, high);
    }

    /**
     * Same as the IPv4 version, using Int128 ordering for the bounds.
     */
    public static IP6Range rangesIntersection(IP6Range r1, IP6Range r2) {
        final Int128 low = r1.getLow().compareTo(r2.getLow()) > 0 ? r1.getLow() : r2.getLow();
        final Int128 high = r1.getHigh().compareTo(r2.getHigh()) < 0 ? r1.getHigh() : r2.getHigh();
        if (low.compareTo(high) > 0) {
            return null;
        }
        return new IP6Range(Math.max(r1.getIndex(), r2.getIndex()), low, high);
    }

    public static List<AwsRoute> disjointRoutes(Collection<AwsRoute> routes) {
        return disjointRoutes.disjoint4(routes);
    }

    public static List<AwsRoute6> disjointIpv6Routes(Collection<AwsRoute6> routes) {
        return disjointRoutes.disjoint6(routes);
    }

    // both routes and result should be sorted
    public static List<AwsRoute> mergeRoutes(List<AwsRoute> routes) {
        int len = routes.size();
        List<AwsRoute> res = new ArrayList<>(routes.size());
        AwsRoute prev = routes.get(0);
        for (int i = 1; i < len; i++) {
            AwsRoute r = routes.get(i);
            if (prev.getRange().getHigh() + 1 == r.getRange().getLow()
                    && equalsAws(prev, r)) {
                // The merged route is built from prev with the widened bounds, so it can absorb
                // further neighbours on the next pass.
                prev = AwsRoute.build(prev, prev.getRange().getLow(), r.getRange().getHigh());
            } else {
                res.add(prev);
                prev = r;
            }
        }
        // The last pending route is only added here, after the loop.
        res.add(prev);
        return res;
    }

    // both routes and result should be sorted
    public static List<AwsRoute6> mergeIpv6Routes(List<AwsRoute6> routes) {
        int len = routes.size();
        List<AwsRoute6> res = new ArrayList<>(routes.size());
        AwsRoute6 prev = routes.get(0);
        for (int i = 1; i < len; i++) {
            AwsRoute6 r = routes.get(i);
            if (prev.getRange().getHigh().isNextEquals(r.getRange().getLow())
                    && equalsAws(prev, r)) {
                prev = AwsRoute6.build(prev, prev.getRange().getLow(), r.getRange().getHigh());
            } else {
                res.add(prev);
                prev = r;
            }
        }
        res.add(prev);
        return res;
    }

    /**
     * Null-safe comparison of destination resource id and region; two nulls count as equal.
     */
    private static <T> boolean equalsAws(Route<T> r1, Route<T> r2) {
        return StringUtils.equals(r1.getDstResourceId(), r2.getDstResourceId())
                && StringUtils.equals(r1.getRegion(), r2.getRegion());
    }

    /**
     * Searches for a dash after the prefix. "eni-0abc-accept" gives "eni-0abc", and a dashless
     * "eni-0abc" is returned whole. It returns null for null, for names without the prefix, for
     * "eni-" alone, and when a dash directly follows the prefix.
     */
    public static String getEniIdFromLogStreamName(String logStreamName) {
        if (logStreamName != null) {
            if (logStreamName.startsWith("eni-")) {
                //  format: <eni-id>-<accept|reject|all>
                final int idx = logStreamName.indexOf('-', ENI_ID_MIN_SIZE);
                if (idx > ENI_ID_MIN_SIZE) {
                    return logStreamName.substring(0, idx);
                } else if (idx < 0 && logStreamName.length() > ENI_ID_MIN_SIZE) {
                    return logStreamName;
                }
            }
        }
        return null;
    }

    /**
     * Tests the suffix in the order accept, reject, all. A null name or any other ending yields
     * UNKNOWN_TO_SDK_VERSION.
     */
    public static TrafficType getLogStreamTrafficType(String logStreamName) {
        if (logStreamName != null) {
            if (logStreamName.endsWith("accept")) {
                return TrafficType.ACCEPT;
            }
            if (logStreamName.endsWith("reject")) {
                return TrafficType.REJECT;
            }
            if (logStreamName.endsWith("all")) {
                return TrafficType.ALL;
            }
        }
        return TrafficType.UNKNOWN_TO_SDK_VERSION;
    }

}
