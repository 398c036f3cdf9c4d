/*
 * Applies requested VDS and port group IPFIX settings to a vCenter and records the resulting live
 * state. Callers first pass data records to setVdsRecords and setPortgroupRecords, which group
 * them by vCenter UUID into vcMap. configure is then called once per vCenter service: it logs in
 * and compares each requested object's config version with the live one. It pushes only changed
 * values and stores the live VDS and portgroup maps in vcMapUpdated. A version mismatch skips the
 * object, and a failed push restores the previous values.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.lanvovel.updater.agent.vcenter.service.AbstractVCenterService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VMwareIpfixConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VDS and PG properties configurator.
 * Maintains and updates VDS and portgroups properties.
 */
class VDSConfigurator {

	private static final Log log = LogFactory.getLog(VDSConfigurator.class);

	// indexes in the data record String[] values
	
	private static final int VC_UUID_IDX = 1;

	/**
	 * Port group records hold the id at 2, the IPFIX flag (an integer, 0 meaning false) at 4 and
	 * the config version at 5. Both record layouts keep the vCenter UUID at index 1.
	 */
	private static final int PG_ID_IDX = 2;
    private static final int PG_IPFIX_IDX = 4;
    private static final int PG_CONF_VER = 5;
    
    /**
     * VDS records hold the id at 2 and the switch IP at 4. The collector IP and port are at 5 and
     * 6, the sampling rate at 7, the internal-flows-only integer at 8 and the config version at 9.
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
     * Contains vCenters from the VDS and portgroup data records,
     * key is vCenter UUID
     */
    private final Map<String, VCenter> vcMap = new HashMap<>();
    
    /**
     * Contains updated vCenters, key is vCenter UUID
     */
    private final Map<String, VCenter> vcMapUpdated = new ConcurrentHashMap<>();
    
    public VDSConfigurator(ILogService logService) {
		this.logService = logService;
	}
    
	/**
	 * Holds one entry, keyed by UUID, per vCenter that passed configure's UUID and login checks.
	 * It is a ConcurrentHashMap, so configure calls on separate threads, such as
	 * VDSConfiguratorTask instances sharing this object, can add entries without extra locking.
	 * vcMap is a plain HashMap, so both set methods must finish before those calls start.
	 */
	public Map<String, VCenter> getVCMapUpdated() {
		return vcMapUpdated;
	}


	/**
	 * True when no VDS or portgroup records were loaded; configure would then only read back the
	 * live state.
	 */
	public boolean isEmpty() {
		return vcMap.isEmpty();
	}

	/**
	 * A null or empty list leaves vcMap unchanged, and a repeated VDS id for the same vCenter
	 * replaces the earlier record. A non-numeric sampling rate or flag makes dataRecordToVDS
	 * throw, which stops the loop with earlier records already stored.
	 */
	public void setVdsRecords(List<DataRecordDto> vdsRecords) {
		if (CollectionUtils.isEmpty(vdsRecords)) {
			log.debug("VDS data records list is not provided");
			return;
		}
		if (log.isDebugEnabled())
			log.debug("VDS data records size: " + vdsRecords.size());
		
		for (DataRecordDto dr : vdsRecords) {
			VCenter vc = getVC(dr);
			VdsInfo vds = dataRecordToVDS(dr);
			vc.getVdsMap().put(vds.getId(), vds);
		}
		
	}
	
	/**
	 * Groups records the same way as setVdsRecords, keyed by port group id. The IPFIX flag must be
	 * an integer string, or parsing throws.
	 */
	public void setPortgroupRecords(List<DataRecordDto> pgRecords) {
		if (CollectionUtils.isEmpty(pgRecords)) {
			log.debug("Portgroup data records list is not provided");
			return;
		}
		if (log.isDebugEnabled())
			log.debug("Portgroup data records size: " + pgRecords.size());
		
		for (DataRecordDto dr : pgRecords) {
			VCenter vc = getVC(dr);
			VdsPortGroup pg = dataRecordToPG(dr);
			vc.getPortGroups().put(pg.getId(), pg);
		}

	}
	
	/**
	 * Returns the vcMap entry for the record's UUID, creating a placeholder that holds only the
	 * UUID and two empty maps. A VDS record and a portgroup record with the same UUID therefore
	 * end up in one VCenter.
	 */
	private VCenter getVC(DataRecordDto dr) {
		String vcUUID = dr.getValue(VC_UUID_IDX);
		VCenter vc = vcMap.get(vcUUID);
		if (vc == null) {
			vc = new VCenter(null, vcUUID, null, new HashMap<>(), new HashMap<>(), null);
			vcMap.put(vcUUID, vc);
		}
		return vc;
	}

	/**
	 * Configures VDSs and port groups according to the provided VDS and portgroup data records
	 */
	public void configure(AbstractVCenterService service) {
		if (service.getVCenterUUID() == null) {
			log.warn("vCenter invalid configuration, skip VDS config for " + service.getServerName());
			return;
		}
		// The logout in the finally below is reached only after a successful login. On failure
		// nothing is put in vcMapUpdated, just as for a missing UUID.
		if (!service.vCenterLogin()) {
			log.warn("VDS configuration failed, vCenter login failed");
			return;
		}
		
    	VCenter vc = vcMap.get(service.getVCenterUUID());
    	// A missing entry is not an error. Both steps then return the live maps unchanged, so
    	// vcMapUpdated still gets the current state.
    	if (vc == null) {
    		log.info("VDS and portgroups properties for update for " + service.getServerName() + " not provided");
    	}
    	
		try {
			// Each step is caught separately, so a failed VDS step does not stop the portgroup
			// step. A failed step leaves its map null in the stored VCenter.
			Map<String, VdsInfo> vdsMap = null;
			Map<String, VdsPortGroup> pgMap = null;
			
			try {
				vdsMap = configureVDS(service, vc);
			} 
			catch (Exception e) {
				log.warn("VDS configuration failed", e);
				logService.warn(503, "netops.vc.vds.get.failed", service.getServerName(), e.getMessage());
			}
			
			try {
				pgMap = configurePortgroups(service, vc);
			}
			catch (Exception e) {
				log.warn("Portgroup configuration failed", e);
				logService.warn(503, "netops.vc.pg.get.failed", service.getServerName(), e.getMessage());
			}
			
			VCenter currentVC = new VCenter(service.getServerName(), service.getVCenterUUID(), null, pgMap, vdsMap, null);
			vcMapUpdated.put(service.getVCenterUUID(), currentVC);
		}
		finally {
			service.vCenterLogout();
		}
	}
	
	/**
	 * Returns the live VDS map from the service, updated in place. Each requested VDS is applied
	 * only if its config version still equals the live one; the comparison is case-sensitive and
	 * treats two nulls as equal. Otherwise it is skipped with a 409 warning. After a successful
	 * reconfigure, the live copy's version is increased.
	 */
	private Map<String, VdsInfo> configureVDS(AbstractVCenterService service, VCenter vc) throws Exception {
    	Map<String, VdsInfo> currentVdsMap = service.getVDSMap();
    	
    	if (vc == null || vc.getVdsMap().isEmpty()) {
    		return currentVdsMap;
    	}
    	
		log.info("Start configure VDSs for " + service.getServerName());
		
		// A size mismatch is only logged. Matching is by id, and live VDSs with no requested entry
		// are left untouched.
		if (currentVdsMap.size() != vc.getVdsMap().size()) {
			log.warn(service.getServerName() + " vds map size changed");
		}

		for (VdsInfo vds : vc.getVdsMap().values()) {
			VdsInfo currentVds = currentVdsMap.get(vds.getId());
			if (currentVds == null) {
				log.warn(vds.getId() + " not found");
				continue;
			}
			
			if (!Strings.CS.equals(currentVds.getConfigVersion(), vds.getConfigVersion())) {
				logService.warn(409, "netops.vc.vds.upd.failed", service.getServerName(), currentVds.getName(),
						"VDS has been changed externally");
				log.warn("Expect config version: " + vds.getConfigVersion() + ", but actual is " + currentVds.getConfigVersion());
				continue;
			}
						
			// updateVdsProperties mutates currentVds in place, so the clone is the only copy of
			// the old values. On failure the clone replaces the mutated object in the returned
			// map.
			VdsInfo backup = currentVds.clone();
			try {
				boolean needUpdate = updateVdsProperties(currentVds, vds);
				if (needUpdate) {
					service.reconfigureVds(currentVds);
					currentVds.increaseConfigVersion();
				}
			}
			catch (Exception e) {
				currentVdsMap.put(backup.getId(), backup);
				log.warn(currentVds.getId() + " VDS update failed", e);
				logService.warn(500, "netops.vc.vds.upd.failed",  service.getServerName(), 
						currentVds.getName(), e.getMessage());
			}
		}

		log.info("Finish configure VDSs for " + service.getServerName());
		return currentVdsMap;
	}
	
	/**
	 * @return true if has updated values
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
			
			if (!isIPStringEquals(currentIpfix.getCollectorIpAddress(),  ipfix.getCollectorIpAddress())) {
				currentIpfix.setCollectorIpAddress(ipfix.getCollectorIpAddress());
				needUpdate = true;
			}
			// Objects.equals also covers an unset port on either side, which happens when the
			// record's port was empty or out of range.
			if (!Objects.equals(currentIpfix.getCollectorPort(), ipfix.getCollectorPort())) {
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
	 * Follows the same flow as configureVDS, but only the IPFIX enabled flag is pushed, and only
	 * when the live flag is non-null and differs. The requested flag is never null, because
	 * dataRecordToPG always sets it from an integer.
	 */
	private Map<String, VdsPortGroup> configurePortgroups(AbstractVCenterService service, VCenter vc) throws Exception {
    	Map<String, VdsPortGroup> currentPGs = service.getPortGroups();
    	
    	if (vc == null || vc.getPortGroups().isEmpty()) {
    		return currentPGs;
    	}
    	
		log.info("Start configure port groups for " + service.getServerName());
		if (currentPGs.size() != vc.getPortGroups().size()) {
			log.warn(service.getServerName() + " port groups size changed");
		}
		
		for (VdsPortGroup pg : vc.getPortGroups().values()) {
			VdsPortGroup currentPG = currentPGs.get(pg.getId());
			if (currentPG == null) {
				log.warn(pg.getId() + " not found");
				continue;
			}
			
			if (!Strings.CS.equals(currentPG.getConfigVersion(), pg.getConfigVersion())) {
				logService.warn(409, "netops.vc.pg.ipfix.failed", service.getServerName(), currentPG.getName(),
						"Portgroup has been changed externally");
				log.warn("Expect config version: " + pg.getConfigVersion() + ", but actual is " + currentPG.getConfigVersion());
				continue;
			}
			
			if (currentPG.isIpfixEnabled() != null && !pg.isIpfixEnabled().equals(currentPG.isIpfixEnabled())) {
				// On failure the flag is restored on the same object, so the returned map keeps
				// the old value. The config version is raised only after a successful push.
				Boolean backup = currentPG.isIpfixEnabled();
				currentPG.setIpfixEnabled(pg.isIpfixEnabled());
				try {
					service.updatePortGroupIpfix(currentPG);
					currentPG.increaseConfigVersion();
				}
				catch (Exception e) {
					currentPG.setIpfixEnabled(backup);
					log.warn(currentPG.getId() + " ipfix enabled flag update failed", e);
					logService.warn(500, "netops.vc.pg.ipfix.failed", service.getServerName(),
							currentPG.getName(), e.getMessage());
				}
			}
		}
		
		
		log.info("Finish configure port groups for " + service.getServerName());
		return currentPGs;
	}
	
	
    /**
     * An empty IP becomes null. The collector port is set only when present and accepted by
     * InetAddressUtils.isValidPort. Sampling rate and flag are parsed unconditionally, so empty or
     * non-numeric values throw. Example: flag "0" gives internalFlowsOnly false, and "1" gives
     * true.
     */
    private static VdsInfo dataRecordToVDS(DataRecordDto dr) {
        String[] values = dr.getStringValues();

        VdsInfo vds = new VdsInfo(getVdsReference(values[VDS_ID_IDX]));
        vds.setIp(StringUtils.defaultIfEmpty(values[VDS_IP_IDX], null));
        
        VMwareIpfixConfig conf = new VMwareIpfixConfig();
        conf.setCollectorIpAddress(values[VDS_COLLECTOR_IP_IDX]);
        
        String portStr = values[VDS_COLLECTOR_PORT_IDX];
        if (StringUtils.isNotEmpty(portStr)) {
        	int port = Integer.parseInt(portStr);
        	if (InetAddressUtils.isValidPort(port))
        		conf.setCollectorPort(port);
        }
        
        conf.setSamplingRate(Integer.parseInt(values[VDS_SAMPLING_RATE_IDX]));
        int intFlowsOnly = Integer.parseInt(values[VDS_INT_FLOWS_IDX]);
        conf.setInternalFlowsOnly(BooleanUtils.toBoolean(intFlowsOnly));
        
        vds.setIpfixConfig(conf);
        vds.setConfigVersion(values[VDS_CONF_VER]);
        return vds;
    }
    
    /**
     * Any non-zero IPFIX integer maps to true. The config version is copied as is, even when null.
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
	 * Compares two IPv4 strings by their converted integer, so differently written strings that
	 * convert to the same number count as equal. Null or empty on both sides gives 0 == 0.
	 */
	private static boolean isIPStringEquals(String ipOld, String ipNew) {
		int v1 = ip4ToInt(ipOld);
		int v2 = ip4ToInt(ipNew);
		return v1 == v2;
	}

	private static Integer ip4ToInt(String ip) {
		return StringUtils.isNotEmpty(ip) ? InetAddressUtils.ip4StringToInt(ip) : 0;
	}	
	
	/**
	 * Wraps the record's VDS id in a reference of type DistributedVirtualSwitch, the vSphere API
	 * managed object type for distributed switches.
	 */
	private static ManagedObjectReference getVdsReference(String vdsId) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType("DistributedVirtualSwitch");
		ref.setValue(vdsId);
		return ref;
	}
		

}
