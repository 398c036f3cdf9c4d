/*
 * Exports one CSV row per VM nic to the watch list reader, with values from the shared vCenter
 * context. readWatchList first runs its own duplicate pass keyed by DfwKey, which resets every
 * nic's duplicate flag, and then writes only the unmarked nics. Subclasses set the module and
 * agent ids and may widen ignore() to drop more nics.
 */
package com.lanvovel.updater.agent.vcenter.dfw;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.vcenter.VCenterContext;
import com.lanvovel.updater.agent.vcenter.WLUtils;
import com.lanvovel.updater.agent.vcenter.entity.AddressType;
import com.lanvovel.updater.agent.vcenter.entity.DfwKey;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDistributedFirewallAgent extends ParentAwareAgent {

	/**
	 * Subclasses add this to their id base, for example 101180 + 2.
	 */
	static final int WL_ID = 2;

	protected Log log = LogFactory.getLog(this.getClass());

	public Integer getParentId() {
		return VCenterContext.VCENTER_PARENT_AGENT_ID;
	}

	public int getWatchListId() {
		return WL_ID;
	}

	public String getName() {
		return "vCenter VMs info for " + getModuleId();
	}

	/**
	 * Nics for which this returns true are marked duplicate, so they are never exported; the base
	 * rule drops nics with no MAC.
	 */
	protected boolean ignore(VMNicInfo nic) {
		return nic.getMacAddress() == null;
	}

	public void readWatchList(Writer out) throws IOException {
		assertNotNull(out);

		List<VCenter> vCenters = VCenterContext.getVCenters();
		if (CollectionUtils.isNotEmpty(vCenters)) {
			// Must run before the loop below, which reads only the flags this pass sets.
			checkDuplicateNics(vCenters);

			CSVWriter writer = new CSVWriter(out);
			int count = 0;

			for (VCenter vc : vCenters) {
				for (VMInfo vm : vc.getVirtualMachines()) {
					String vmName = WLUtils.getVmName(vm);

					if (vm.getIpNicSet() == null) {
						continue;
					}

					for (VMNicInfo vmNic : vm.getIpNicSet()) {
						if (vmNic.isDuplicate()) {
							continue;
						}

						String portID = WLUtils.getPortKey(vmNic);
						String pgName = WLUtils.getPortGroupName(vmNic);

						String ipv4 = null;
						String ipv6 = null;

						switch (vmNic.getAddressType()) {
						case IPV4:
							ipv4 = vmNic.getIpAddress();
							break;
						case IPV6:
							ipv6 = vmNic.getIpAddress();
							break;
						// Any other address type leaves both values null, so both columns get
						// their empty values.
						default:
							// ignore
						}

						if (ipv4 == null) {
							ipv4 = AddressType.IPV4.getEmptyValue();
						}
						if (ipv6 == null) {
							ipv6 = AddressType.IPV6.getEmptyValue();
						}

						// There are ten columns, in a fixed order. The device id is printed
						// unsigned, so -1 appears as "4294967295".
						writer.writeNext(new String[] { vmNic.getMacAddress(),
								ipv4,
								ipv6,
								portID,
								Integer.toUnsignedString(vmNic.getDeviceId()),
								pgName,
								vmName,
								vm.getId(),
								vm.getUuid(),
								vc.getUuid()
						});
						count++;
					}
				}
			}
			writer.flush();
			log.info("Sent " + count + " VM addresses");

			// The writer does not throw on write failures, so failures surface only here, after
			// the count has already been logged.
			if (writer.checkError()) {
				throw new WatchListException("I/O error has been occurred between External Data Feeder and NFO");
			}
		} else {
			// A null or empty vCenter list fails the read instead of sending an empty file.
			throw new WatchListException("IP list is empty!");
		}
	}

	private void checkDuplicateNics(List<VCenter> vCenters) {
		Map<DfwKey, VMNicInfo> nicMap = new HashMap<>();

		for (VCenter vc : vCenters) {
			for (VMInfo vm : vc.getVirtualMachines()) {
				if (vm.getIpNicSet() != null) {
					for (VMNicInfo vmNic : vm.getIpNicSet()) {
						checkDuplicateNic(nicMap, vmNic);
					}
				}
			}
		}
	}

	/**
	 * A later link-up nic wins unless it is synthetic and the stored one is a real nic with link
	 * up. For example, a real up nic followed by a synthetic up nic keeps the real one.
	 */
	private void checkDuplicateNic(Map<DfwKey, VMNicInfo> nicMap, VMNicInfo nic) {
		if (ignore(nic)) {
			nic.setDuplicate(true);
			return;
		}

		DfwKey key = DfwKey.build(nic);
		VMNicInfo prev = nicMap.get(key);
		nic.setDuplicate(false);

		if (prev != null) {
			if (log.isTraceEnabled()) {
				log.trace("Duplicate vm nics: {" + prev + "} and {" + nic + "}");
			}
			if (nic.isLinkUp()) {
				if (nic.isSynthetic() && prev.isLinkUp() && !prev.isSynthetic()) {
					nic.setDuplicate(true);
				} else {
					nicMap.put(key, nic);
					prev.setDuplicate(true);
				}
			} else {
				nic.setDuplicate(true);
			}

		} else {
			nicMap.put(key, nic);
		}
	}

}
