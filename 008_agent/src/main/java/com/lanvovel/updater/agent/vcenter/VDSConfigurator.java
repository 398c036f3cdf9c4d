/*
 * Applies desired VDS and port group IPFIX settings, given as data records, to vCenter servers.
 * setVdsRecords and setPortgroupRecords group the records by vCenter UUID into vcMap, and should
 * run before configure, which only reads it. configure logs in to one service, compares each
 * desired entry with the live one, and pushes changes only when config versions still match. It
 * stores the resulting live state in vcMapUpdated, a ConcurrentHashMap, before logging out.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.VMwareIpfixConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VDSConfigurator {
    private static final Log log = LogFactory.getLog(VDSConfigurator.class);

    /**
     * Column positions in DataRecordDto values; the vCenter UUID sits at the same position in both
     * record kinds.
     */
    private static final int VC_UUID_IDX = 1;

    private static final int PG_ID_IDX = 2;
    private static final int PG_IPFIX_IDX = 4;
    private static final int PG_CONF_VER = 5;

    /**
     * Column positions for VDS records; the port group positions are above.
     */
    private static final int VDS_ID_IDX = 2;
    private static final int VDS_IP_IDX = 4;
    private static final int VDS_COLLECTOR_IP_IDX = 5;
    private static final int VDS_COLLECTOR_PORT_IDX = 6;
    private static final int VDS_SAMPLING_RATE_IDX = 7;
    private static final int VDS_INT_FLOWS_IDX = 8;
    private static final int VDS_CONF_VER = 9;

    private final ILogService logService;
    /**
     * Desired state from the records, keyed by vCenter UUID; a plain HashMap written only by the
     * setters.
     */
    private final Map<String, VCenter> vcMap = new HashMap<>();
    /**
     * Live state after each configure, one entry per vCenter UUID, replaced if that vCenter is
     * configured again.
     */
    private final Map<String, VCenter> vcMapUpdated = new ConcurrentHashMap<>();

    public VDSConfigurator(ILogService logService) {
        this.logService = logService;
    }

    public Map<String, VCenter> getVCMapUpdated() {
        return vcMapUpdated;
    }

    /**
     * True until at least one non-empty record list has been set.
     */
    public boolean isEmpty() {
        return vcMap.isEmpty();
    }

    /**
     * A null or empty list is ignored; a later record with the same VDS id replaces the earlier
     * one for that vCenter.
     */
    public void setVdsRecords(List<DataRecordDto> vdsRecords) {
        if (CollectionUtils.isEmpty(vdsRecords)) {
            log.debug("VDS data records list is not provided");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("VDS data records size: " + vdsRecords.size());
        }
        for (DataRecordDto dr: vdsRecords) {
            VCenter vc = getVC(dr);
            VdsInfo vds = dataRecordToVDS(dr);
            vc.getVdsMap().put(vds.getId(), vds);
        }
    }

    public void setPortgroupRecords(List<DataRecordDto> pgRecords) {
        if (CollectionUtils.isEmpty(pgRecords)) {
            log.debug("Portgroup data records list is not provided");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Portgroup data records size: " + pgRecords.size());
        }
        for (DataRecordDto dr: pgRecords) {
            VCenter vc = getVC(dr);
            VdsPortGroup pg = dataRecordToPG(dr);
            vc.getPortGroups().put(pg.getId(), pg);
        }
    }

    /**
     * The first record for a UUID creates a placeholder VCenter holding only that UUID and two
     * empty maps.
     */
    private VCenter getVC(DataRecordDto dr) {
        String vcUUID = dr.getValue(VC_UUID_IDX);
        VCenter vc = vcMap.get(vcUUID);
        if (vc == null) {
            vc = new VCenter(null, vcUUID, null, new HashMap<>(), new HashMap<>());
            vcMap.put(vcUUID, vc);
        }
        return vc;
    }

    /**
     * A vCenter with no records is only logged: it is still logged in and read, and its live state
     * is stored unchanged.
     */
    public void configure(AbstractVCenterService service) {
        VCenter vc = vcMap.get(service.getVCenterUUID());
        if (vc == null) {
            log.info("VDS and portgroups properties for update for " + service.getServerName() + " not provided");
        }
        service.vCenterLogin();
        Map<String, VdsInfo> vdsMap = null;
        Map<String, VdsPortGroup> pgMap = null;
        try {
            // Each pass has its own catch, so a VDS failure does not stop the port group pass; a
            // failed pass leaves its map null in the stored VCenter.
            try {
                vdsMap = configureVDS(service, vc);
            } catch (Exception e) {
                log.warn("VDS configuration failed", e);
                logService.warn(503, "netops.vc.vds.get.failed",
                        new Object[]{service.getServerName(), e.getMessage()});
            }
            try {
                pgMap = configurePortgroups(service, vc);
            } catch (Exception e) {
                log.warn("Portgroup configuration failed", e);
                logService.warn(503, "netops.vc.pg.get.failed",
                        new Object[]{service.getServerName(), e.getMessage()});
            }
            VCenter currentVC = new VCenter(service.getServerName(), service.getVCenterUUID(),
                    null, pgMap, vdsMap);
            vcMapUpdated.put(service.getVCenterUUID(), currentVC);
        } finally {
            // Logout runs whatever the passes did; a failing vCenterLogin is outside the try and
            // so skips it.
            service.vCenterLogout();
        }
    }

    /**
     * Always returns the live map read from the service, unchanged when no desired VDSs exist for
     * this vCenter.
     */
    private Map<String, VdsInfo> configureVDS(AbstractVCenterService service, VCenter vc) throws Exception {
        Map<String, VdsInfo> currentVdsMap = service.getVDSMap();
        if (vc == null || vc.getVdsMap().isEmpty()) {
            return currentVdsMap;
        }
        log.debug("Start configure VDSs for " + service.getServerName());
        // A size difference is only warned about; matching is per id below.
        if (currentVdsMap.size() != vc.getVdsMap().size()) {
            log.warn(service.getServerName() + " vds map size changed");
        }
        for (VdsInfo vds: vc.getVdsMap().values()) {
            VdsInfo currentVds = currentVdsMap.get(vds.getId());
            if (currentVds == null) {
                log.warn(vds.getId() + " not found");
                continue;
            }
            // Optimistic check: the version in the record must equal the live version, e.g. record
            // "7" against live "8" is reported as an external change (409) and skipped.
            if (!StringUtils.equals(currentVds.getConfigVersion(), vds.getConfigVersion())) {
                logService.warn(409, "netops.vc.vds.upd.failed",
                        new Object[]{service.getServerName(), currentVds.getName(), "VDS has been changed externally"});
                log.warn("Expect config version: " + vds.getConfigVersion()
                        + ", but actual is " + currentVds.getConfigVersion());
                continue;
            }
            // The clone is taken before updateVdsProperties mutates currentVds in place, so a
            // failure can swap the untouched copy back into the returned map.
            VdsInfo backup = currentVds.clone();
            try {
                boolean needUpdate = updateVdsProperties(currentVds, vds);
                if (needUpdate) {
                    service.reconfigureVds(currentVds);
                    // The local version is advanced after a successful reconfigure, without
                    // reading it again from the service.
                    currentVds.increaseConfigVersion();
                }
            } catch (Exception e) {
                currentVdsMap.put(backup.getId(), backup);
                log.warn(currentVds.getId() + " VDS update failed", e);
                logService.warn(500, "netops.vc.vds.upd.failed",
                        new Object[]{service.getServerName(), currentVds.getName(), e.getMessage()});
            }
        }
        log.debug("Finish configure VDSs for " + service.getServerName());
        return currentVdsMap;
    }

    /**
     * Copies differing desired values onto currentVds and reports whether anything changed. IPs
     * are compared as numbers, so null and empty both count as 0 and match. IPFIX fields are
     * compared only when the live VDS has an IPFIX config. Example: live sampling rate 0, desired
     * 100 gives a copy and true.
     */
    private boolean updateVdsProperties(VdsInfo currentVds, VdsInfo vds) {
        boolean needUpdate = false;
        if (!isIPStringEquals(currentVds.getIp(), vds.getIp())) {
            currentVds.setIp(StringUtils.defaultIfEmpty(vds.getIp(), null));
            needUpdate = true;
        }
        if (currentVds.getIpfixConfig() != null) {
            VMwareIpfixConfig currentIpfix = currentVds.getIpfixConfig();
            VMwareIpfixConfig ipfix = vds.getIpfixConfig();
            if (!isIPStringEquals(currentIpfix.getCollectorIpAddress(), ipfix.getCollectorIpAddress())) {
                currentIpfix.setCollectorIpAddress(ipfix.getCollectorIpAddress());
                needUpdate = true;
            }
            // The collector port is compared null-safely; the desired port is null when the
            // record's port was empty or invalid.
            if (!ObjectUtils.equals(currentIpfix.getCollectorPort(), ipfix.getCollectorPort())) {
                currentIpfix.setCollectorPort(ipfix.getCollectorPort());
                needUpdate = true;
            }
            if (currentIpfix.getSamplingRate() != ipfix.getSamplingRate()) {
                currentIpfix.setSamplingRate(ipfix.getSamplingRate());
                needUpdate = true;
            }
            if (currentIpfix.isInternalFlowsOnly() != ipfix.isInternalFlowsOnly()) {
                currentIpfix.setInternalFlowsOnly(ipfix.isInternalFlowsOnly());
                needUpdate = true;
            }
        }
        return needUpdate;
    }

    /**
     * Same flow as configureVDS, but only the IPFIX enabled flag is changed, and it is restored in
     * place on failure.
     */
    private Map<String, VdsPortGroup> configurePortgroups(AbstractVCenterService service, VCenter vc) throws Exception {
        Map<String, VdsPortGroup> currentPGs = service.getPortGroups();
        if (vc == null || vc.getPortGroups().isEmpty()) {
            return currentPGs;
        }
        log.debug("Start configure port groups for " + service.getServerName());
        if (currentPGs.size() != vc.getPortGroups().size()) {
            log.warn(service.getServerName() + " port groups size changed");
        }
        for (VdsPortGroup pg: vc.getPortGroups().values()) {
            VdsPortGroup currentPG = currentPGs.get(pg.getId());
            if (currentPG == null) {
                log.warn(pg.getId() + " not found");
                continue;
            }
            if (!StringUtils.equals(currentPG.getConfigVersion(), pg.getConfigVersion())) {
                logService.warn(409, "netops.vc.pg.ipfix.failed",
                        new Object[]{service.getServerName(), currentPG.getName(), "Portgroup has been changed externally"});
                log.warn("Expect config version: " + pg.getConfigVersion()
                        + ", but actual is " + currentPG.getConfigVersion());
                continue;
            }
            // Skipped when the live flag is unknown (null); the desired flag is never null because
            // dataRecordToPG always sets it.
            if (currentPG.isIpfixEnabled() != null
                    && !pg.isIpfixEnabled().equals(currentPG.isIpfixEnabled())) {
                Boolean backup = currentPG.isIpfixEnabled();
                currentPG.setIpfixEnabled(pg.isIpfixEnabled());
                try {
                    service.updatePortGroupIpfix(currentPG);
                    // Advances the local version only after the service call succeeds.
                    currentPG.increaseConfigVersion();
                } catch (Exception e) {
                    currentPG.setIpfixEnabled(backup);
                    log.warn(currentPG.getId() + " ipfix enabled flag update failed", e);
                    logService.warn(500, "netops.vc.pg.ipfix.failed",
                            new Object[]{service.getServerName(), currentPG.getName(), e.getMessage()});
                }
            }
        }
        log.debug("Finish configure port groups for " + service.getServerName());
        return currentPGs;
    }

    /**
     * Builds the desired VDS from one record. The sampling-rate and internal-flows columns must be
     * integers, or NumberFormatException ends setVdsRecords for the rest of the list. An empty or
     * out-of-range port leaves the collector port unset. The internal-flows integer maps 0 to
     * false and any other value to true.
     */
    private static VdsInfo dataRecordToVDS(DataRecordDto dr) {
        String[] values = dr.getStringValues();

        VdsInfo vds = new VdsInfo(values[VDS_ID_IDX]);
        vds.setIp(StringUtils.defaultIfEmpty(values[VDS_IP_IDX], null));

        VMwareIpfixConfig conf = new VMwareIpfixConfig();
        conf.setCollectorIpAddress(values[VDS_COLLECTOR_IP_IDX]);
        String portStr = values[VDS_COLLECTOR_PORT_IDX];
        if (StringUtils.isNotEmpty(portStr)) {
            int port = Integer.parseInt(portStr);
            if (InetAddressUtils.isValidPort(port)) {
                conf.setCollectorPort(port);
            }
        }
        conf.setSamplingRate(Integer.parseInt(values[VDS_SAMPLING_RATE_IDX]));
        int intFlowsOnly = Integer.parseInt(values[VDS_INT_FLOWS_IDX]);
        conf.setInternalFlowsOnly(BooleanUtils.toBoolean(intFlowsOnly));
        vds.setIpfixConfig(conf);
        vds.setConfigVersion(values[VDS_CONF_VER]);
        return vds;
    }

    /**
     * The IPFIX column is an integer where 0 means disabled and any other value enabled, e.g. "1"
     * gives true; a non-numeric value throws NumberFormatException.
     */
    private static VdsPortGroup dataRecordToPG(DataRecordDto dr) {
        String[] values = dr.getStringValues();
        VdsPortGroup pg = new VdsPortGroup(values[PG_ID_IDX]);
        int ipfix = Integer.parseInt(values[PG_IPFIX_IDX]);
        pg.setIpfixEnabled(BooleanUtils.toBoolean(ipfix));
        pg.setConfigVersion(values[PG_CONF_VER]);
        return pg;
    }

    /**
     * Compares addresses by their integer form rather than by text; an empty or null string maps
     * to 0.
     */
    private static boolean isIPStringEquals(String ipOld, String ipNew) {
        int v1 = ip4ToInt(ipOld);
        int v2 = ip4ToInt(ipNew);
        return v1 == v2;
    }

    private static Integer ip4ToInt(String ip) {
        return StringUtils.isNotEmpty(ip) ? InetAddressUtils.ip4StringToInt(ip) : 0;
    }
}
