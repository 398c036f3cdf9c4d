/*
 * Runs SNMP device discovery as a configurable agent and publishes what it finds.
 * updateCustomParams fills the scalar settings, and updateListParams turns watch list data sets
 * into discovery ranges, group matchers, an exporter IP mapping and tier overrides, each held in a
 * volatile field. readWatchList reads these fields, builds a SnmpScanner, and runs either a full
 * scan or a topology traversal. It then filters and deduplicates the devices, stores them in the
 * shared SnmpContext singleton, and exports two preview data sets. stop can close the running
 * scanner from another thread, and finish clears the context lists.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.NFTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv6FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.ConfigurableAgent;
import com.lanvovel.updater.agent.snmp.classification.DeviceClassifier;
import com.lanvovel.updater.agent.snmp.group.BooleanExpr;
import com.lanvovel.updater.agent.snmp.group.Expr;
import com.lanvovel.updater.agent.snmp.group.GroupMatcher;
import com.lanvovel.updater.agent.snmp.group.SnmpGroupPattern;
import com.lanvovel.updater.agent.snmp.tier.TierState;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.logging.log4j.Level;

/**
 * Agent state lives in fields that the update methods replace as a whole. A discovery run reads
 * them once, when it builds the scanner, so later updates only take effect on the next run.
 */
public class SnmpAutodiscoveryAgent extends ConfigurableAgent {

  public static final String NAME = "SNMP auto-discovery";
  /**
   * Serves as the length of most string template fields and as the cap that escape and abbreviate
   * apply to device strings in the preview rows.
   */
  private static final int DEFAULT_STR_SIZE = 1024;
  /**
   * Caps the rows written to the "Preview devices" list; buildDevicesRecords stops at this count
   * and logs an overflow error.
   */
  private static final int MAX_LIST_RECORDS_COUNT = 10000;

  // agent parameters
  private static final int IPV4_URL_PARAM = 1;
  /**
   * The IDs from IPV4_URL_PARAM through LOG_LEVEL_PARAM join getCustomParams to
   * updateCustomParams, which looks up each value by ID. An ID must stay the same in both methods,
   * or a setting would be read from the wrong parameter.
   */
  private static final int IPV6_URL_PARAM = 2;
  private static final int TRAVERSAL_PARAM = 3;
  private static final int SCAN_CONCURRENCY_PARAM = 4;
  private static final int RETRIES_PARAM = 5;
  private static final int TIMEOUT_PARAM = 6;
  private static final int DEDUPLICATION_PARAM = 7;
  private static final int INCLUDE_ALL_DEVICES_PARAM = 8;
  private static final int MAX_CIDR_ROUTES_PARAM = 9;
  private static final int ENABLE_BGP_PARAM = 10;
  private static final int ENABLE_OSPF_PARAM = 11;
  private static final int ENABLE_STP_PARAM = 12;
  private static final int ENABLE_DEVICE_TIERS_PARAM = 13;
  private static final int ENABLE_VRRP_PARAM = 14;
  private static final int LOG_LEVEL_PARAM = 15;

  /**
   * These strings serve both as the option list of the discovery mode parameter (joined with "|")
   * and as the value compared in updateCustomParams. Only TRAVERSAL turns traversal on.
   */
  private static final String SCAN = "Full scan";
  private static final String TRAVERSAL = "Topology traversal";

  /**
   * Resolved once, when the class loads, from a system property with a relative default, then
   * passed to a new DeviceClassifier on every discovery run.
   */
  private static final String CLASSIFIERS_DEFAULTS_PATH = SnmpHelper.getSystemProperty(
    "snmpDefaultClassifiers",
    "../conf/snmp/classifiers/defaults/"
  );
  private static final String CLASSIFIERS_CUSTOM_PATH = SnmpHelper.getSystemProperty(
    "snmpCustomClassifiers",
    "../conf/snmp/classifiers/custom/"
  );

  // watch list data
  private volatile List<DiscoveryRange> ranges;
  /**
   * Data set IDs of the two preview lists. updateListParams sets them only when a non-zero ID
   * arrives, and export uses them to choose the target set.
   */
  private final AtomicLong sysObjIdDataSetId = new AtomicLong();
  private final AtomicLong devDataSetId = new AtomicLong();
  /**
   * Starts empty rather than null, so GroupMapping.build always gets a list even before any rules
   * are loaded.
   */
  private volatile List<GroupMatcher> groupMatchers = Collections.emptyList();
  /**
   * Keyed by management IP, with the exporter IP as the value, because
   * updateExporterManagementIpMapping puts column 1 as the key and column 0 as the value. It is
   * null when the data set is empty.
   */
  private volatile Map<InetAddress, InetAddress> managementExpIpMapping;
  /**
   * Null when the override data set is empty; otherwise it maps a management IP to the tier given
   * in the override list.
   */
  private volatile Map<InetAddress, DeviceTier> tierOverrides;
  /**
   * Created once and handed to every scanner, so tier state and MAC memory carry over between
   * runs, unlike the scanner itself.
   */
  private final TierState tierState = new TierState();
  private final PhysicalMacMemory macMemory = new PhysicalMacMemory();

  // agent parameters
  private final AtomicBoolean enableTraversal = new AtomicBoolean();
  /**
   * Values the scanner uses until updateCustomParams overwrites them. deduplication and
   * forceIncludeAllDevices are ints read as flags: deduplication acts when above 0, and filtering
   * of invalid devices happens only when forceIncludeAllDevices equals 0.
   */
  private volatile int scanConcurrency = 100;
  private volatile int retries = 2;
  private volatile int timeoutMillis = 2000;
  private volatile int deduplication = 1;
  private volatile int forceIncludeAllDevices;
  private volatile int maxCidrRoutesToPoll = 10000;
  private volatile boolean enableBgpDiscovery = true;
  private volatile boolean enableOspfDiscovery;
  private volatile boolean enableStpPolling = true;
  private volatile boolean enableDeviceTiers = true;
  private volatile boolean enableVrrpPolling;
  // runtime fields
  private volatile SnmpScanner scanner;
  /**
   * A process-wide singleton that holds the device URLs, the tier flag and the discovered device
   * lists; readWatchList fills the lists and finish clears them.
   */
  private final SnmpContext context = SnmpContext.getInstance();

  @Override
  public int getId() {
    return 100;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getModuleId() {
    return 0;
  }

  @Override
  public int getWatchListId() {
    return 0;
  }

  /**
   * Six-field cron (seconds first): runs at second 0, minute 15, every 12 hours from hour 0, that
   * is at 00:15:00 and 12:15:00.
   */
  @Override
  public String getDefaultCronExpr() {
    return "0 15 0/12 * * *";
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  /**
   * Schedulable only when the status is ENABLED or DISABLED; every other status keeps the agent
   * off the schedule.
   */
  @Override
  public boolean isSchedulable(AgentStatus status) {
    return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
  }

  @Override
  protected Collection<String> buildLoggerCategories() {
    // Uses the whole package name as the single category, so the level set through LOG_LEVEL_PARAM
    // covers every class in this package.
    return Set.of(getClass().getPackage().getName());
  }

  /**
   * Builds each parameter from its ID, label, typed range and default, then overwrites the value
   * with the current field. The editor therefore shows live settings, not defaults.
   */
  @Override
  public List<CustomParameter> getCustomParams() {
    CustomParameter p1 = new CustomParameter(
        TRAVERSAL_PARAM,
        "Discovery mode",
        new TmplStringFieldTypeDto(null,  SCAN + "|" + TRAVERSAL),
        SCAN
    );
    // Maps the boolean back to one of the two mode strings that the string type lists as options.
    p1.setValue(enableTraversal.get() ? TRAVERSAL : SCAN);
    CustomParameter p2 = new CustomParameter(
        SCAN_CONCURRENCY_PARAM,
        "Scan concurrency",
        new TmplNumberFieldTypeDto("number", 1L, 10000L),
        "1000"
    );
    p2.setValue(Integer.toString(scanConcurrency));
    CustomParameter p3 = new CustomParameter(
        RETRIES_PARAM,
        "SNMP GET retries",
        new TmplNumberFieldTypeDto("number", 1L, 10L),
        "2"
    );
    p3.setValue(Integer.toString(retries));
    CustomParameter p4 = new CustomParameter(
        TIMEOUT_PARAM,
        "SNMP GET timeout, msec",
        new TmplNumberFieldTypeDto("number", 1L, 60_000L),
        "2000"
    );
    p4.setValue(Integer.toString(timeoutMillis));
    CustomParameter p5 = new CustomParameter(
        DEDUPLICATION_PARAM,
        "Ignore duplicate SNMP agents",
        new TmplNumberFieldTypeDto("bit", 0L, 1L),
        "1"
    );
    p5.setValue(Integer.toString(deduplication));
    CustomParameter p7 = new CustomParameter(
        INCLUDE_ALL_DEVICES_PARAM,
        "Force include all devices (SNMP troubleshooting)",
        new TmplNumberFieldTypeDto("bit", 0L, 1L),
        "0"
    );
    p7.setValue(Integer.toString(forceIncludeAllDevices));
    CustomParameter p8 = new CustomParameter(
        MAX_CIDR_ROUTES_PARAM,
        "Skip route table polling if rows exceed",
        new TmplNumberFieldTypeDto("number", 0L, 10_000_000L),
        "10000"
    );
    p8.setValue(Integer.toString(maxCidrRoutesToPoll));
    CustomParameter p9 = new CustomParameter(
      ENABLE_BGP_PARAM,
      "Enable BGP peer discovery",
      new TmplNumberFieldTypeDto("bit", 0L, 1L),
      "1"
    );
    p9.setValue(enableBgpDiscovery ? "1" : "0");
    CustomParameter p10 = new CustomParameter(
      ENABLE_OSPF_PARAM,
      "Enable OSPFv3 neighbor discovery",
      new TmplNumberFieldTypeDto("bit", 0L, 1L),
      "0"
    );
    p10.setValue(enableOspfDiscovery ? "1" : "0");
    CustomParameter pStp = new CustomParameter(
      ENABLE_STP_PARAM,
      "Enable/Disable STP/RSTP polling",
      new TmplNumberFieldTypeDto("bit", 0L, 1L),
      "1"
    );
    pStp.setValue(enableStpPolling ? "1" : "0");
    CustomParameter pTier = new CustomParameter(
      ENABLE_DEVICE_TIERS_PARAM,
      "Enable device tier classification",
      new TmplNumberFieldTypeDto("bit", 0L, 1L),
      "1"
    );
    pTier.setValue(enableDeviceTiers ? "1" : "0");
    CustomParameter pVrrp = new CustomParameter(
      ENABLE_VRRP_PARAM,
      "Enable VRRP polling (device tier classification only)",
      new TmplNumberFieldTypeDto("bit", 0L, 1L),
      "0"
    );
    pVrrp.setValue(enableVrrpPolling ? "1" : "0");
    CustomParameter pLog = new CustomParameter(
      LOG_LEVEL_PARAM,
      "Log level",
      CustomParamUtils.buildLogLevelType(),
      Level.INFO.toString()
    );
    // logLevel is the inherited current level; setLogLevel in updateCustomParams changes it.
    pLog.setValue(logLevel.toString());
    // The two URL parameters come first and take their values from the shared context, not from
    // fields of this agent.
    return List.of(
        getHrefCustomParam(IPV4_URL_PARAM, "IPv4 devices URL", context.getIpv4DevicesUrl()),
        getHrefCustomParam(IPV6_URL_PARAM, "IPv6 devices URL", context.getIpv6DevicesUrl()),
        p1, p2, p3, p4, p5, p7, p8, p9, p10, pStp, pTier, pVrrp, pLog
    );
  }

  @Override
  public void updateCustomParams(List<CustomParameter> params) {
    if (CollectionUtils.isEmpty(params)) {
      return;
    }
    context.setIpv4DevicesUrl(getCustomParameterValue(params, IPV4_URL_PARAM));
    context.setIpv6DevicesUrl(getCustomParameterValue(params, IPV6_URL_PARAM));
    // equals is called on the constant, so a null or unknown value quietly selects full scan
    // rather than failing; the "1".equals checks below treat any value but "1" as false in the
    // same way.
    enableTraversal.set(TRAVERSAL.equals(getCustomParameterValue(params, TRAVERSAL_PARAM)));
    scanConcurrency = Integer.parseInt(getCustomParameterValue(params, SCAN_CONCURRENCY_PARAM));
    retries = Integer.parseInt(getCustomParameterValue(params, RETRIES_PARAM));
    timeoutMillis = Integer.parseInt(getCustomParameterValue(params, TIMEOUT_PARAM));
    deduplication = Integer.parseInt(getCustomParameterValue(params, DEDUPLICATION_PARAM));
    forceIncludeAllDevices = Integer.parseInt(getCustomParameterValue(params, INCLUDE_ALL_DEVICES_PARAM));
    maxCidrRoutesToPoll = Integer.parseInt(getCustomParameterValue(params, MAX_CIDR_ROUTES_PARAM));
    enableBgpDiscovery = "1".equals(getCustomParameterValue(params, ENABLE_BGP_PARAM));
    enableOspfDiscovery = "1".equals(getCustomParameterValue(params, ENABLE_OSPF_PARAM));
    enableStpPolling = "1".equals(getCustomParameterValue(params, ENABLE_STP_PARAM));
    enableDeviceTiers = "1".equals(getCustomParameterValue(params, ENABLE_DEVICE_TIERS_PARAM));
    enableVrrpPolling = "1".equals(getCustomParameterValue(params, ENABLE_VRRP_PARAM));
    setLogLevel(getCustomParameterValue(params, LOG_LEVEL_PARAM));
    log.info("Params: ipv4_url=" + context.getIpv4DevicesUrl() +
        " ipv6_url=" + context.getIpv6DevicesUrl() +
        " traversal=" + enableTraversal.get() +
        " concurrency=" + scanConcurrency +
        " retries=" + retries +
        " timeout_msec=" + timeoutMillis +
        " deduplication=" + deduplication +
        " forceIncludeAllDevices=" + forceIncludeAllDevices +
        " maxCidrRoutes=" + maxCidrRoutesToPoll +
        " bgp=" + enableBgpDiscovery +
        " ospf=" + enableOspfDiscovery +
        " stp=" + enableStpPolling +
        " deviceTiers=" + enableDeviceTiers +
        " vrrp=" + enableVrrpPolling
    );
  }

  /**
   * The fields of each template line up, by position, with the option labels after it and with the
   * column indexes the update methods read. In every editable list except the exporter mapping,
   * the last column is the "Disabled" bit that the updates check with values[length - 1].
   */
  @Override
  public List<WatchListDto> getListParams() {
    // build watch lists
    TemplateDto tmpl = new NFTemplateDto();
    tmpl.setFields(List.of(
        createStringField(DEFAULT_STR_SIZE),
        createPortField(),
        createStringField(256),
        createStringField(256),
        createBitField(),
        createBitField()
    ));
    WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, List.of(
        new WLFieldOption("Subnet (IP/mask) or IP range (IP1 - IP2)"),
        new WLFieldOption("Port"),
        new WLFieldOption("Credentials name"),
        new WLFieldOption("Notes"),
        new WLFieldOption("Traversal seed"),
        new WLFieldOption("Disabled")
        ));
    final TemplateDto groupTmpl = new NFTemplateDto();
    groupTmpl.setFields(List.of(
        createBitField(),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(64),
        createStringField(64),
        createBitField()
    ));
    WatchListTemplate groupWlTmpl = new WatchListTemplate(groupTmpl, List.of(
        new WLFieldOption("Exclude"),
        new WLFieldOption("Expression"),
        new WLFieldOption("Group"),
        new WLFieldOption("Type"),
        new WLFieldOption("Disabled")
    ));
    // The tier override and exporter mapping lists use IPFIX templates with 16-byte address
    // fields, whose values updateTierOverrides and updateExporterManagementIpMapping parse with
    // InetAddresses.forString.
    final TemplateDto tierTmpl = new IpfixTemplateDto();
    tierTmpl.setFields(List.of(
      createAddressField(),
      createStringField(64),
      createStringField(256),
      createBitField()
    ));
    WatchListTemplate tierWlTmpl = new WatchListTemplate(tierTmpl, List.of(
      new WLFieldOption("Management IP address"),
      new WLFieldOption("Tier"),
      new WLFieldOption("Notes"),
      new WLFieldOption("Disabled")
    ));
    final TemplateDto mappingTmpl = new IpfixTemplateDto();
    mappingTmpl.setFields(List.of(
        createAddressField(),
        createAddressField(),
        createStringField(256)
    ));
    WatchListTemplate mappingWlTmpl = new WatchListTemplate(mappingTmpl, List.of(
        new WLFieldOption("Exporter IP address"),
        new WLFieldOption("Management IP address"),
        new WLFieldOption("Notes")
    ));
    final TemplateDto objTmpl = new NFTemplateDto();
    objTmpl.setFields(List.of(
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createUInt32Field()
    ));
    // Every column of both preview lists is marked DISABLED; these lists are filled only by export
    // at the end of a discovery run.
    WatchListTemplate objWlTmpl = new WatchListTemplate(objTmpl, List.of(
        new WLFieldOption("sysObjectID", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Organization", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Private enterprise number", WLFieldOptionStatus.DISABLED)
    ));
    final TemplateDto devTmpl = new NFTemplateDto();
    devTmpl.setFields(List.of(
        createStringField(DEFAULT_STR_SIZE),
        createPortField(),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createUInt32Field(),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createUInt32Field(),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE),
        createStringField(DEFAULT_STR_SIZE)
    ));
    // These sixteen columns must match, in order, the sixteen values that buildDevicesRecords
    // passes to each DataRecordDto.
    WatchListTemplate devWlTmpl = new WatchListTemplate(devTmpl,  List.of(
        new WLFieldOption("IP address", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Port", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Credentials", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Status", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Group", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Type", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Tier", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("sysDescr", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("PEN", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("sysObjectID", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("sysName", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("sysLocation", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("sysServices", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("EngineID", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Capabilities", WLFieldOptionStatus.DISABLED),
        new WLFieldOption("Error", WLFieldOptionStatus.DISABLED)
    ));
    // The first argument is the ID that getDataSet looks for. The two lists built with false are
    // the previews whose data set IDs setDataSetId records.
    return List.of(
        new WatchListDto(1, "Auto-discovery networks", wlTmpl, true, 1),
        new WatchListDto(2, "Classification rules", groupWlTmpl, true, 2),
        new WatchListDto(3, "Exporter IP override", mappingWlTmpl, true, 5),
        new WatchListDto(4, "Preview sysObjectIDs", objWlTmpl, false, 3),
        new WatchListDto(5, "Preview devices", devWlTmpl, false, 4),
          new WatchListDto(6, "Device tier override", tierWlTmpl, true, 6)
    );
  }

  @Override
  public void updateListParams(List<WatchListDto> wLists) {
    if (CollectionUtils.isEmpty(wLists)) {
      return;
    }
    // watch list must be fetched by ID because the order cannot be guaranteed
    updateRanges(getDataSet(wLists, 1));
    updateGroupMapping(getDataSet(wLists, 2));
    updateExporterManagementIpMapping(getDataSet(wLists, 3));
    updateTierOverrides(getDataSet(wLists, 6));
    // Only the data set IDs of the preview lists are kept; their records are produced by this
    // agent, not read.
    setDataSetId(getDataSet(wLists, 4), sysObjIdDataSetId);
    setDataSetId(getDataSet(wLists, 5), devDataSetId);
  }

  /**
   * A null set or an ID of 0 keeps the previously stored ID, so a later update without a real ID
   * does not lose the export target.
   */
  private void setDataSetId(DataSetDto ds, AtomicLong id) {
    if (ds == null || ds.getId() == 0) {
      return;
    }
    id.set(ds.getId());
  }

  /**
   * Tries position id - 1 first. For six lists in ID order, id 5 is found at index 4 without a
   * search. If that slot holds another ID, or the list is shorter than id, it scans all lists and,
   * when none match, logs a warning and returns null.
   */
  private DataSetDto getDataSet(List<WatchListDto> wLists, int id) {
    WatchListDto list = id <= wLists.size() ? wLists.get(id - 1) : null; // first try the expected position
    if (list != null && list.getId() == id) {
      return list.getDataSet();
    }
    for (WatchListDto wl : wLists) { // wrong order, lookup the list
      if (wl.getId() == id) {
        return wl.getDataSet();
      }
    }
    log.warn("Watch list is not provided: " + id);
    return null;
  }

  private void updateRanges(DataSetDto ds) {
    if (ds != null && ds.getDataRecords() != null) {
      if (ds.getDataRecords().isEmpty()) {
        ranges = null;
        log.debug("Auto-discovery data set is empty");
        return;
      }
      if (log.isTraceEnabled()) {
        log.trace("Networks: " + ds.getDataRecords());
      }
      List<DiscoveryRange> rangeList = new ArrayList<>(ds.getDataRecords().size());
      for (DataRecordDto rec : ds.getDataRecords()) {
        String[] values = rec.getStringValues();
        if ("1".equals(values[values.length - 1])) {
          continue; // disabled
        }
        // indexOf must be greater than 0, so a cell that starts with a comma is passed whole as
        // one range rather than split.
        if (values[0].indexOf(',') > 0) { // comma separated addresses
          String[] addrs = StringUtils.split(values[0], ',');
          for (String a : addrs) {
            // Blank pieces are dropped, so "a,,b" or a trailing comma still yields only two
            // ranges.
            a = StringUtils.trimToNull(a);
            if (a != null) {
              values[0] = a;
              rangeList.add(new DiscoveryRange(values));
            }
          }
        } else {
          rangeList.add(new DiscoveryRange(values));
        }
      }
      log.info("Auto-discovery data records size: " + ds.getDataRecords().size() + ", ranges: " + rangeList.size());
      // The complete list is assigned in one step, so a concurrent run sees either the old ranges
      // or the new ones, never a list that is partly filled.
      ranges = rangeList;
      if (log.isDebugEnabled()) {
        rangeList.forEach(log::debug);
      }
    } else {
      log.debug("Auto-discovery data set is not provided");
    }
  }

  /**
   * Each enabled row gives a GroupMatcher in row order, built from Exclude, Expression, Group and
   * Type. An empty expression becomes a constant true BooleanExpr. A row whose expression fails to
   * parse is logged and dropped, while the other rows still load.
   */
  private void updateGroupMapping(DataSetDto ds) {
    if (ds != null && ds.getDataRecords() != null) {
      if (ds.getDataRecords().isEmpty()) {
        groupMatchers = Collections.emptyList();
        log.debug("Mapping data set is empty");
        return;
      }
      List<GroupMatcher> matchers = new ArrayList<>(ds.getDataRecords().size());
      // A single parser instance parses the expression of every row.
      SnmpGroupPattern p = SnmpGroupPattern.create();
      // idx counts only enabled rows from 1, because disabled rows skip the increment. With rows
      // enabled, disabled, then a bad expression, the error reports index 2 for the third row.
      int idx = 1;
      for (DataRecordDto rec : ds.getDataRecords()) {
        String[] values = rec.getStringValues();
        if ("1".equals(values[values.length - 1])) {
          continue; // disabled
        }
        try {
          final boolean skip = "1".equals(values[0]);
          final Expr e = StringUtils.isNotEmpty(values[1]) ? p.parse(values[1]) : new BooleanExpr(true);
          matchers.add(new GroupMatcher(skip, e, values[2], values[3]));
        } catch (Exception ex) {
          log.error("Expression parse failed. Expression: " + values[1] + ". Message: " + ex.getMessage());
          logService.error(500, "snmp.expr.parse.failed", getName(), idx, ex.getMessage());
        }
        idx++;
      }
      log.info("Group matchers size: total=" + ds.getDataRecords().size() + " active=" + matchers.size());
      if (log.isDebugEnabled()) {
        log.debug("Group matchers: " + matchers);
      }
      groupMatchers = matchers;
    } else {
      log.debug("Mapping data set is not provided");
    }
  }

  /**
   * Column 1 (management IP) is the key and column 0 (exporter IP) is the value, and a later row
   * with the same management IP replaces an earlier one. InetAddresses.forString throws
   * IllegalArgumentException on text that is not an IP address; nothing here catches it, so it
   * leaves updateListParams before the tier and preview steps.
   */
  private void updateExporterManagementIpMapping(DataSetDto ds) {
    if (ds != null && ds.getDataRecords() != null) {
      if (ds.getDataRecords().isEmpty()) {
        managementExpIpMapping = null;
        log.debug("Exporter - management IP data set is empty");
        return;
      }
      Map<InetAddress, InetAddress> mapping = new HashMap<>();
      for (DataRecordDto rec : ds.getDataRecords()) {
        mapping.put(InetAddresses.forString(rec.getValue(1)), InetAddresses.forString(rec.getValue(0)));
      }
      log.info("Management IP - exporter IP mapping size: " + mapping.size());
      managementExpIpMapping = mapping;
      if (log.isDebugEnabled()) {
        log.debug("Management IP - exporter IP mapping: " + mapping);
      }
    } else {
      log.debug("Exporter - management IP data set is not provided");
    }
  }

  /**
   * idx starts at 0 and is raised before the disabled check, so it is the 1-based row position
   * counting disabled rows too. The third row is reported as 3 even if row 2 is disabled. A row
   * with a bad tier or a bad IP is skipped and logged; a repeated IP keeps the last tier.
   */
  private void updateTierOverrides(DataSetDto ds) {
    if (ds != null && ds.getDataRecords() != null) {
      if (ds.getDataRecords().isEmpty()) {
        tierOverrides = null;
        log.debug("Device tier override data set is empty");
        return;
      }
      Map<InetAddress, DeviceTier> overrides = new HashMap<>();
      int idx = 0;
      for (DataRecordDto rec : ds.getDataRecords()) {
        idx += 1;
        String[] values = rec.getStringValues();
        if ("1".equals(values[values.length - 1])) {
          continue; // disabled
        }
        String tierValue = values[1];
        DeviceTier tier = DeviceTier.deviceTierFromValue(tierValue);
        if (tier == null) {
          // The error lists the accepted tier names next to the rejected value and its row number.
          logService.error(406, "snmp.tier.override.invalid", getName(), idx, tierValue, DeviceTier.deviceTierNames());
          continue;
        }
        try {
          overrides.put(InetAddresses.forString(values[0]), tier);
        } catch (Exception e) {
          logService.error(406, "snmp.tier.override.invalid.ip", getName(), idx, values[0]);
        }
      }
      log.info("Device tier overrides: total=" + ds.getDataRecords().size() + " active=" + overrides.size());
      tierOverrides = overrides;
      if (log.isDebugEnabled()) {
        log.debug("Device tier overrides: " + overrides);
      }
    } else {
      log.debug("Device tier override data set is not provided");
    }
  }

  @Override
  public void stop(AgentOperation op) {
    // Only CANCEL closes the scanner. The field is copied into a local first, because
    // readWatchList may set it to null between the check and the close.
    if (op == AgentOperation.CANCEL) {
      final SnmpScanner sc = scanner;
      if (sc != null) {
        sc.close();
      }
    }
  }

  /**
   * Scans nothing and leaves the context untouched when there are no ranges or no stored SNMP
   * credentials. Otherwise it builds the scanner from a consistent snapshot of the fields, runs
   * discovery, publishes the devices to the context, and exports the previews.
   */
  @Override
  public void readWatchList(Writer out) {
    if (CollectionUtils.isEmpty(ranges)) {
      logService.info("snmp.networks.empty", getName());
      return;
    }
    List<SnmpCredentials> credentials = ctrlService.getAllSnmpCredentials();
    if (CollectionUtils.isEmpty(credentials)) {
      logService.info("snmp.credentials.empty", getName());
      return;
    }
    try {
      // The classifier and group mapping are built anew on each run, from the two classifier
      // directories and the current matchers.
      DeviceClassifier classifier = new DeviceClassifier(CLASSIFIERS_DEFAULTS_PATH, CLASSIFIERS_CUSTOM_PATH);
      GroupMapping groupMap = GroupMapping.build(classifier, groupMatchers);
      // The flag is read once, so the builder and the choice between traversal and scan below
      // always use the same mode even if an update arrives mid-run.
      boolean enableTraversal = this.enableTraversal.get();
      // The tier flag is stored in the shared context before the scanner is built and run.
      context.setDeviceTiersEnabled(enableDeviceTiers);
      scanner = SnmpScanner.builder()
          .ranges(ranges)
          .credentials(credentials)
          .groupMapping(groupMap)
          .managementExporterIpMapping(managementExpIpMapping)
          .tierOverrides(tierOverrides)
          .tierState(tierState)
          .macMemory(macMemory)
          .enableTraversal(enableTraversal)
          .concurrency(scanConcurrency)
          .retries(retries)
          .timeout(timeoutMillis)
          .maxCidrRoutes(maxCidrRoutesToPoll)
          .enableBgp(enableBgpDiscovery)
          .enableOspf(enableOspfDiscovery)
          .enableStpPolling(enableStpPolling)
          .enableDeviceTiers(enableDeviceTiers)
          .enableVrrp(enableVrrpPolling)
          .logService(logService)
          .build();
      List<SnmpDevice> devices;
      // The inner finally closes the scanner even when the scan throws; the outer finally then
      // clears the field, so stop never sees a finished scanner.
      try {
        if (enableTraversal) {
          scanner.topologyTraversal();
        } else {
          scanner.scan();
        }
        // devices keeps every result, and only reportDevs is filtered. The preview exports below
        // use the unfiltered list, so they also show invalid and duplicate devices.
        devices = scanner.getAllSnmpDevices();
        List<SnmpDevice> reportDevs = devices;
        if (forceIncludeAllDevices == 0) { // hide devices with errors
          reportDevs = devices.stream()
              .filter(SnmpDevice::isValid)
              .collect(Collectors.toList());
        }
        // Duplicates are removed and the list is sorted by address only when deduplication is
        // enabled; otherwise reportDevs keeps the scanner's order.
        if (deduplication > 0) {
          reportDevs = SnmpHelper.removeDuplicateSnmpAgents(reportDevs);
          reportDevs.sort(SnmpHelper::compareByAddress);
        }
        context.setDiscoveredDevices(reportDevs);
        // The scanner is asked for its own device list and told whether deduplication is on; this
        // list is stored apart from reportDevs.
        context.setDevices(scanner.getSnmpDevices(deduplication > 0));
        if (log.isTraceEnabled()) {
          log.trace(context.getDevices());
        }
      } finally {
        scanner.close();
      }
      // Matches any Unicode "other" category character (control, format, private-use, unassigned
      // or surrogate) or a double quote; escape receives it to clean text from the devices.
      Pattern escapeCtrlPattern = Pattern.compile("\\p{C}|\"");
      // Both previews are built after the scanner is closed, from the device list it returned.
      export(sysObjIdDataSetId, "Preview sysObjectIDs", buildSysObjectIdRecords(devices, escapeCtrlPattern, groupMap));
      export(devDataSetId, "Preview devices", buildDevicesRecords(devices, escapeCtrlPattern));
    } catch (IOException e) {
      // IOException from the scan or from export becomes a WatchListException that carries the
      // cause.
      throw new WatchListException("The SNMP scan failed: " + e, e);
    } catch (IPLimitException e) {
      // A scan that exceeds the IP limit is logged with the limit value and ends the run as an
      // interrupted agent, not as a failure.
      logService.error(406, "snmp.scan.ips.limit", getName(), 262144L);
      throw new AgentInterruptedException(e.getMessage());
    } finally {
      scanner = null;
    }
  }

  @Override
  public boolean isDryRunSupported() {
    return true;
  }

  /**
   * Runs the same discovery, context update and preview exports as a regular run, passing a null
   * writer.
   */
  @Override
  public void dryRun() {
    readWatchList(null);
  }

  /**
   * Clears both device lists in the shared context, so data from the last run does not outlive it.
   */
  @Override
  public void finish() {
    context.setDiscoveredDevices(null);
    context.setDevices(null);
  }

  @Override
  protected boolean isClosed() {
    return false;
  }

  private List<DataRecordDto> buildSysObjectIdRecords(List<SnmpDevice> devices,
      Pattern escapeCtrlPattern, GroupMapping groupMap) {
    // Orders by PEN, then by sysObjectID compared case-sensitively. Devices with the same pair
    // collapse into one row, because TreeSet.add keeps the first element. Three devices with PEN 9
    // and one OID, plus one with PEN 9 and another OID, give two rows.
    Set<SnmpDevice> sysObjIds = new TreeSet<>((o1, o2) -> {
      int cmp = Integer.compare(o1.getPen(), o2.getPen());
      return cmp != 0 ? cmp : Strings.CS.compare(o1.getSysObjectId(), o2.getSysObjectId());
    });
    // LLDP neighbours and devices with an empty sysObjectID are left out, so the comparator never
    // sees an empty OID.
    devices.stream()
        .filter(dev -> !dev.isLldpNeighbor() && StringUtils.isNotEmpty(dev.getSysObjectId()))
        .forEach(sysObjIds::add);
    List<DataRecordDto> records = new ArrayList<>(sysObjIds.size());
    for (SnmpDevice dev : sysObjIds) {
      records.add(
          new DataRecordDto(
              AbstractReporterAgent.escape(dev.getSysObjectId(), DEFAULT_STR_SIZE, escapeCtrlPattern),
              groupMap.getOrganizationByPen(dev.getPen()),
              Integer.toString(dev.getPen())
          ));
    }
    return records;
  }

  private List<DataRecordDto> buildDevicesRecords(List<SnmpDevice> devices, Pattern escapeCtrlPattern) {
    // Initial capacity is capped at the row limit, so a very large device list does not allocate
    // more slots than can be filled.
    List<DataRecordDto> records = new ArrayList<>(Math.min(devices.size(), MAX_LIST_RECORDS_COUNT));
    int total = 0;
    for (SnmpDevice dev : devices) {
      // LLDP neighbours are skipped and do not count toward the row limit.
      if (dev.isLldpNeighbor()) {
        continue;
      }
      records.add(
          new DataRecordDto(
              InetAddresses.toAddrString(dev.getAddress()),
              Integer.toString(dev.getPort()),
              dev.getCredentials(),
              dev.getStatus(),
              dev.getGroup(),
              dev.getType(),
              dev.getTierValue(),
              AbstractReporterAgent.escape(dev.getSysDescr(), DEFAULT_STR_SIZE, escapeCtrlPattern),
              Integer.toString(dev.getPen()),
              AbstractReporterAgent.escape(dev.getSysObjectId(), DEFAULT_STR_SIZE, escapeCtrlPattern),
              AbstractReporterAgent.escape(dev.getSysName(), DEFAULT_STR_SIZE, escapeCtrlPattern),
              AbstractReporterAgent.escape(dev.getSysLocation(), DEFAULT_STR_SIZE, escapeCtrlPattern),
              Integer.toString(dev.getSysServices()),
              StringUtils.abbreviate(dev.getEngineId(), DEFAULT_STR_SIZE),
              dev.buildCapabilitiesString(),
              AbstractReporterAgent.escape(dev.getErrorMessage(), DEFAULT_STR_SIZE, escapeCtrlPattern)
          ));
      // The loop stops once the row count reaches MAX_LIST_RECORDS_COUNT.
      if (++total >= MAX_LIST_RECORDS_COUNT) {
        break;
      }
    }
    // Counts the non-LLDP devices again to decide on the overflow error. With 10001 such devices,
    // 10000 rows are written and the error is logged; with exactly 10000, no error is logged.
    if (devices.stream().filter(d -> !d.isLldpNeighbor()).count() > MAX_LIST_RECORDS_COUNT) {
      logService.error(500, "snmp.dev.preview.overflow", getName(), MAX_LIST_RECORDS_COUNT);
    }
    return records;
  }

  private CustomParameter getHrefCustomParam(int id, String description, String value) {
    // A plain string parameter with an empty default, used for the two device URL entries whose
    // values come from the context.
    CustomParameter param = new CustomParameter(
        id,
        description,
        new TmplStringFieldTypeDto(),
        ""
    );
    param.setValue(value);
    return param;
  }

  private static TemplateField createStringField(int length) {
    // Every string column shares one field definition; only the length argument, used as the field
    // size, differs between them.
    TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, 0);
    fldDef.setType(new TmplStringFieldTypeDto("string", null));
    return new TemplateField(fldDef, length);
  }

  private static TemplateField createPortField() {
    TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(11, 0);  // destinationTransportPort type
    fldDef.setType(new TmplNumberFieldTypeDto("uint16", 0L, 65_535L));
    // Two bytes hold the full uint16 range of 0 to 65535 that the number type declares.
    return new TemplateField(fldDef, Short.BYTES);
  }

  private static TemplateField createUInt32Field() {
    TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(346, 0); // privateEnterpriseNumber type
    // Four bytes hold the unsigned 32-bit range up to 4294967295 that the type declares.
    fldDef.setType(new TmplNumberFieldTypeDto("uint32", 0L, 4_294_967_295L));
    return new TemplateField(fldDef, Integer.BYTES);
  }

  private static TemplateField createBitField() {
    TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0);
    fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));
    // One byte per bit field; values are limited to 0 or 1, and the update methods read the string
    // "1" as set.
    return new TemplateField(fldDef, Byte.BYTES);
  }

  private static TemplateField createAddressField() {
    TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(131, 0); // ipFixIPv6FieldType
    fldDef.setType(new TmplIPv6FieldTypeDto("ipv6"));
    // Sixteen bytes is the length of an IPv6 address; IPv4 entries in these columns use the same
    // field type.
    return new TemplateField(fldDef, 16);
  }
}
