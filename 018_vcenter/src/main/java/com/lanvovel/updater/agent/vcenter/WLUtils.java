/*
 * Builds the watch list templates for VDS and portgroup properties and supplies helpers that turn
 * vCenter inventory values into bounded export strings. Each getter falls back to UNKNOWN_IP, an
 * empty string or DEFAULT_PORT_ID when a value is missing, and cuts long names. markDuplicateNics
 * walks VM nics, and optionally host nics, across all vCenters and sets each nic's duplicate flag,
 * so that at most one non-synthetic nic per WLKey stays unmarked. Later readers skip nics by that
 * flag, so they must call markDuplicateNics before reading it.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.updater.agent.vcenter.entity.HostInfo;
import com.lanvovel.updater.agent.vcenter.entity.HostNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.INic;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.lanvovel.updater.agent.vcenter.entity.WLKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class WLUtils {
	/**
	 * Returned by getNicIp, getVdsIp and getHostIp when no address is known, so callers never get
	 * null or empty from them.
	 */
	public static final String UNKNOWN_IP = "255.255.255.255";

	private static final int SVR_NAME_LENGTH = 512;
	private static final int USR_NAME_LENGTH = 256;
	private static final int PWD_LENGTH = 256;

	/**
	 * Length caps for StringUtils.abbreviate: a longer name is cut and ends in "...", so the
	 * result never exceeds the cap.
	 */
	private static final int VM_NAME_MAX_LENGTH = 100;
	private static final int PG_NAME_MAX_LENGTH = 128;
	private static final int HOST_NAME_MAX_LENGTH = 128;
	private static final int PORT_NAME_MAX_LENGTH = 128;

	/**
	 * Holds "4294967295", the 32-bit all-ones value as unsigned decimal; getPortKey returns it
	 * when the key is missing or not a number.
	 */
	private static final String DEFAULT_PORT_ID = String.valueOf(0xFFFFFFFFL);

	/**
	 * Each create* factory builds a new definition and type on every call, so templates built from
	 * them share no field objects; the int given to TemplateField is the field length, here 512.
	 */
	public static TemplateField createSvrAddress() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(82, 0);
		fldDef.setType(new TmplStringFieldTypeDto("string", null));

		return new TemplateField(fldDef, SVR_NAME_LENGTH);
	}

	public static TemplateField createUserName() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(371, 0);
		fldDef.setType(new TmplStringFieldTypeDto("string", null));

		return new TemplateField(fldDef, USR_NAME_LENGTH);
	}

	public static TemplateField createPassword() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
		fldDef.setType(new TmplPasswordFieldTypeDto("password"));

		return new TemplateField(fldDef, PWD_LENGTH);
	}

	public static TemplateField createStringField(int length) {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, 0);
		fldDef.setType(new TmplStringFieldTypeDto("string", null));

		return new TemplateField(fldDef, length);
	}

	/**
	 * The range 0..1 fits the length of 1 given below.
	 */
	public static TemplateField createBitField() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0); // bit
		fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));

		return new TemplateField(fldDef, 1);
	}

	/**
	 * The length of 2 matches the uint16 range 0..65535.
	 */
	public static TemplateField createPortField() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(11, 0); // destinationTransportPort
		fldDef.setType(new TmplNumberFieldTypeDto("uint16", 0L, 65535L));

		return new TemplateField(fldDef, 2);
	}

	/**
	 * The length of 4 matches the uint32 range 0..0xFFFFFFFF.
	 */
	public static TemplateField createSamplingField() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(34, 0);
		fldDef.setType(new TmplNumberFieldTypeDto("uint32", 0L, 0xFFFFFFFFL));

		return new TemplateField(fldDef, 4);
	}

	public static WatchListDto getVdsWatchList() {
		TemplateDto vdsTmpl = new IpfixTemplateDto();
		// The fields pair with the option list below by position, ten each; for example index 6 is
		// the port field and "Collector Port", index 8 the bit field and "Internal flows".
		vdsTmpl.setFields(Arrays.asList(createSvrAddress(), createStringField(64), createStringField(64), createStringField(USR_NAME_LENGTH),
					createStringField(64),
					createStringField(64), createPortField(), createSamplingField(), createBitField(), createStringField(32)));

		WatchListTemplate vdsWlTmpl = new WatchListTemplate(vdsTmpl, Arrays.asList(
					new WLFieldOption("vCenter", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("vCenter UUID", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("VDS ID", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("VDS Name", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("VDS IP", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Collector IP", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Collector Port (0 - undefined)", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Sampling Rate", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Internal flows only enabled (1), disabled (0)", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Version", WLFieldOptionStatus.HIDDEN)));

		WatchListDto vdsWL = new WatchListDto(2, "VDS Properties", vdsWlTmpl);
		// The watch list is returned disabled, so a caller has to enable it.
		vdsWL.setEnabled(false);

		return vdsWL;
	}

	public static WatchListDto getPortgroupWatchList() {
		TemplateDto pgTmpl = new IpfixTemplateDto();
		// Six fields pair by position with the six options below; the bit field at index 4 carries
		// the IPFIX on/off flag.
		pgTmpl.setFields(Arrays.asList(createSvrAddress(), createStringField(64), createStringField(64),
					createStringField(USR_NAME_LENGTH), createBitField(), createStringField(32)));

		WatchListTemplate pgWlTmpl = new WatchListTemplate(pgTmpl, Arrays.asList(
					new WLFieldOption("vCenter", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("vCenter UUID", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("Portgroup ID", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("Portgroup Name", WLFieldOptionStatus.DISABLED),
					new WLFieldOption("IPFIX enabled (1), disabled (0)", WLFieldOptionStatus.ENABLED),
					new WLFieldOption("Version", WLFieldOptionStatus.HIDDEN)));

		WatchListDto pgWL = new WatchListDto(3, "VDS Portgroups Properties", pgWlTmpl);
		pgWL.setEnabled(false);

		return pgWL;
	}

	/**
	 * Null and empty both give UNKNOWN_IP; any other value is returned unchanged.
	 */
	public static String getNicIp(INic nic) {
		return StringUtils.defaultIfEmpty(nic.getIpAddress(), UNKNOWN_IP);
	}

	public static String getVdsIp(INic nic) {
		return StringUtils.defaultIfEmpty(nic.getVdsIP(), UNKNOWN_IP);
	}

	/**
	 * A null port name stays null, because abbreviate passes null through; a 200-character name
	 * becomes 125 characters plus "...".
	 */
	public static String getPortName(INic port) {
		return StringUtils.abbreviate(port.getPortName(), PORT_NAME_MAX_LENGTH);
	}

	public static String getPortGroupName(VMNicInfo nic) {
		return getPortGroupName(nic.getPortGroup());
	}

	/**
	 * A missing portgroup or name yields "" rather than null, so CSV columns built from it are
	 * never null.
	 */
	public static String getPortGroupName(VdsPortGroup pg) {
		if ((pg == null) || (pg.getName() == null)) {
			return "";
		}
		return StringUtils.abbreviate(pg.getName(), PG_NAME_MAX_LENGTH);
	}

	public static String getVmName(VMInfo vm) {
		return StringUtils.abbreviate(vm.getName(), VM_NAME_MAX_LENGTH);
	}

	public static String getHostName(HostInfo host) {
		return StringUtils.abbreviate(host.getName(), HOST_NAME_MAX_LENGTH);
	}

	/**
	 * Non-negative keys come back as given; a negative key is read as a signed 32-bit value, so
	 * "-1" becomes "4294967295" and "-2" becomes "4294967294". Null, empty or non-numeric keys
	 * such as "abc" give DEFAULT_PORT_ID.
	 */
	public static String getPortKey(INic nic) {
		if (StringUtils.isNotEmpty(nic.getPortKey())) {
			try {
				long pk = Long.parseLong(nic.getPortKey());
				if (pk >= 0) {
					return nic.getPortKey();
				}
				return Integer.toUnsignedString((int)pk);
			} catch (NumberFormatException ignore) {
			}
		}
		return DEFAULT_PORT_ID;
	}

	/**
	 * The first non-empty value wins in this order: the nic's host IP, the VM's host IP, the VM's
	 * vmk0 IP, then UNKNOWN_IP.
	 */
	public static String getHostIp(VMInfo vm, VMNicInfo nic) {
		if (StringUtils.isNotEmpty(nic.getHostIP())) {
			return nic.getHostIP();
		} else if (StringUtils.isNotEmpty(vm.getHostIP())) {
			return vm.getHostIP();
		} else if (StringUtils.isNotEmpty(vm.getVmk0IP())) {
			return vm.getVmk0IP();
		} else {
			return UNKNOWN_IP;
		}
	}

	/**
	 * Marks duplicates nics among all vCenters.
	 * If there are two nics with the same {@link WLKey} then
	 * duplicate nic get marks duplicate = true.
	 * Synthetic nics are always marked as duplicates.
	 * <p> {@link INic#isDuplicate()}
	 *
	 * @param vCenters            vCenter list to check nics
	 * @param includeHostNics     true - includes host nics {@link HostNicInfo} to check for duplicates,
	 *                            false - only VM nics are checking
	 * @param log                 logging support
	 */
	public static void markDuplicateNics(List<VCenter> vCenters, boolean includeHostNics, Log log) {
		// One map spans every vCenter, so equal keys in different vCenters also count as
		// duplicates; it keeps the current winner for each key.
		Map<WLKey, INic> nicMap = new HashMap<>();

		for (VCenter vc : vCenters) {

			for (VMInfo vm : vc.getVirtualMachines()) {
				if (vm.getIpNicSet() != null) {
					for (VMNicInfo vmNic : vm.getIpNicSet()) {
						checkDuplicateNic(nicMap, vmNic, log);
					}
				}
			}

			// Skips only the host nics of this vCenter; its VM nics were already checked above.
			if (!includeHostNics) {
				continue;
			}

			for (HostInfo host : vc.getHostMap().values()) {
				for (HostNicInfo hNic : host.getVnicMap().values()) {
					checkDuplicateNic(nicMap, hNic, log);
				}
				for (HostNicInfo hNic : host.getOtherNicList()) {
					checkDuplicateNic(nicMap, hNic, log);
				}
			}

		}
	}

	/**
	 * Synthetic nics are marked and never enter the map. Otherwise a later nic with link up
	 * replaces the stored one. For example: A (down) is stored; B (up) with the same key replaces
	 * it and A is marked; C (down) is marked itself.
	 */
	private static void checkDuplicateNic(Map<WLKey, INic> nicMap, INic nic, Log log) {
		if (nic.isSynthetic()) {
			nic.setDuplicate(true);
			return;
		}

		WLKey key = nic.toWLKey();
		INic prev = nicMap.get(key);
		// Clearing first means a flag left from an earlier pass does not stick; the nic is marked
		// again only if a later link-up nic displaces it.
		nic.setDuplicate(false);

		if (prev != null) {
			if (log.isTraceEnabled()) {
				log.trace("Duplicate nics: {" + prev + "} and {" + nic + "}");
			}
			if (nic.isLinkUp()) {
				nicMap.put(key, nic);
				prev.setDuplicate(true);
			} else {
				nic.setDuplicate(true);
			}

		} else {
			nicMap.put(key, nic);
		}
	}

}
