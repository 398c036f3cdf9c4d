package com.lanvovel.updater.agent.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.UrlAgent;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation of SNMP agent which utilizes locally scanned devices as well as remotely
 * fetched list for merging devices
 */
public abstract class AbstractSnmpDeviceAgent extends UrlAgent {

	private static final int MAX_COMMENT_LENGTH = 256;
	protected final SnmpContext context = SnmpContext.getInstance();
	private Map<InetAddress, String[]> expDevicesMap;

	public AbstractSnmpDeviceAgent(int agentId, int watchListId) {
		super(agentId, 0, watchListId, null);
	}

	@Override
	public Integer getParentId() {
		return 100;
	}

	@Override
	public String getDefaultCronExpr() {
		return "";
	}

	@Override
	public String getServiceInternalName() {
		return "snmp_service";
	}

	@Override
	public boolean isSchedulable(AgentStatus status) {
		return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
	}

	@Override
	public final List<CustomParameter> getCustomParams() {
		return Collections.emptyList();
	}

	@Override
	public final void updateCustomParams(List<CustomParameter> params) {}

	/**
	 * Remote rows are written first, in file order. Local devices whose exporter address is already a key
	 * among them are then skipped, so a remote row wins over a local one. Skipped, unsupported and
	 * already imported devices produce no row.
	 */
	@Override
	public void readWatchList(Writer out) throws IOException {
		try {
			if (href != null) {
				// Created only when a URL is configured. The connection overload below fills it
				// with the remote rows.
				expDevicesMap = new LinkedHashMap<>();
				super.readWatchList(out);
			}
			final CSVWriter writer = new CSVWriter(out);
			if (expDevicesMap != null) {
				expDevicesMap.forEach((addr, line) -> writer.writeNext(line, false));
				writer.flush();
			}
			final List<SnmpDevice> devices = context.getDevices();
			// With a URL and no local devices, the remote rows already written are enough. Without
			// a URL, this is an error.
			if (CollectionUtils.isEmpty(devices)) {
				if (href == null) {
					throw new WatchListException("No SNMP devices");
				}
				return;
			}
			// Only control characters are removed here, so the quotes that wrap sysName and
			// sysLocation in the comment survive.
			final Pattern escapeCtrlPattern = Pattern.compile("\\p{C}");
			for (SnmpDevice dev: devices) {
				if (dev.isSkipped()) {
					continue;
				}
				if (expDevicesMap != null && expDevicesMap.containsKey(dev.getExpIp())) {
					continue;
				}
				// skip devices imported from remote source IP protocol of which wasn't enabled or
				// it was not managed ever
				if (!isSupportedInetAddress(dev.getExpIp(), dev.getAddress())) {
					continue;
				}
				// schema: exp_ip(0), mgmt_ip(1), port(2), cred(3), group(4), device_type(5), comment(6)
				writer.writeNext(
					new String[] {
						InetAddresses.toAddrString(dev.getExpIp()),
						InetAddresses.toAddrString(dev.getAddress()),
						Integer.toString(dev.getPort()),
						dev.getCredentials(),
						dev.getGroup(),
						dev.getType(),
						buildComment(dev, escapeCtrlPattern)
					}, false
				);
			}
			writer.flush();
		} finally {
			// Cleared on every exit, including exceptions, so a later run without a URL never
			// re-emits stale remote rows.
			expDevicesMap = null;
		}
	}

	/**
	 * A valid device gets its known system properties, for example sysObjectId=X sysName="Y". An
	 * invalid one gets its error message, which may be null. The result is truncated to 256
	 * characters before control characters are stripped.
	 */
	private String buildComment(SnmpDevice dev, Pattern escapePattern) {
		String comment;
		if (dev.isValid()) {
			final StringBuilder bld = new StringBuilder();
			// build simple comment line using properties we have at this level
			if (dev.getSysObjectId() != null) {
				bld.append("sysObjectId=").append(dev.getSysObjectId()).append(' ');
			}
			if (dev.getSysName() != null) {
				bld.append("sysName=\"").append(dev.getSysName()).append("\" ");
			}
			if (dev.getSysLocation() != null) {
				bld.append("sysLocation=\"").append(dev.getSysLocation()).append('"');
			}
			comment = bld.toString();
		} else {
			comment = dev.getErrorMessage();
		}
		comment = StringUtils.abbreviate(comment, MAX_COMMENT_LENGTH);
		return comment != null ? escapePattern.matcher(comment).replaceAll("") : null;
	}

	protected abstract boolean isSupportedInetAddress(InetAddress exp, InetAddress mngt);

	@Override
	protected void readWatchList(URLConnection connection, Writer out) throws IOException {
		try (CSVReader reader = new CSVReader(getReader(connection))) {
			for (String[] line; (line = reader.readNextSilently()) != null; ) {
				// check if line isn't empty
				if (line.length == 0) {
					// A blank CSV line arrives as an empty array. It is skipped, so line[0] below
					// is never out of range.
					continue;
				}
				try {
					// A malformed address or a row with only one column throws here. Either is
					// logged below and the row is dropped.
					final InetAddress exp = InetAddresses.forString(line[0]);
					final InetAddress mngt = InetAddresses.forString(line[1]);
					// empty lines or non supported addresses will be filtered here
					if (!isSupportedInetAddress(exp, mngt)) {
						continue;
					}
					// A later duplicate replaces the earlier row, but LinkedHashMap keeps the
					// exporter's original position in the output order.
					final String[] duplicate = expDevicesMap.put(exp, line);
					if (duplicate != null) {
						log.warn("Duplicate exporter IP: " + line[0]);
					}
				} catch (Exception e) {
					log.warn("Invalid addresses: " + line[0] + ", " + (line.length > 1 ? line[1] : ""));
				}
			}
		}
	}

	@Override
	protected URL createURL(String url) {
		// A null or empty URL gives null instead of reaching the parent's parsing.
		return StringUtils.isNotEmpty(url) ? super.createURL(url) : null;
	}
}
