/*
 * Downloads a line-based reputation feed and turns each line that starts with an IPv4 address into
 * a category bitmask. readWatchList skips blank and '#' lines, and parseHostInfo merges each
 * address's bits into a TreeMap keyed by the address as a Long. The map is published in
 * HostReputationContext for the child agents to write out, and finish clears it again.
 */
package com.lanvovel.updater.agent.reputation;

import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.UrlAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AlienVault host reputation feed agent.
 */
public class HostReputationAgent extends UrlAgent {
	/**
	 * Maps known feed category names to single bits 2 through 256; bit 1 is kept for names missing
	 * from this table, so one int can combine several categories.
	 */
	private static final Map<String, Integer> CLASSIFICATION = new HashMap<>();
	private static final int UNEXPECTED_CLASSIFIER = 1;
	private static final int SNORT_FIELD_SEP = '#';
	private static final int SNORT_VALUE_SEP = ';';

	static {
		CLASSIFICATION.put("Scanning Host", 1 << 1);
		CLASSIFICATION.put("Malware Domain", 1 << 2);
		CLASSIFICATION.put("Malware IP", 1 << 3);
		CLASSIFICATION.put("Spamming", 1 << 4);
		CLASSIFICATION.put("C&C", 1 << 5);
		CLASSIFICATION.put("Malicious Host", 1 << 6);
		CLASSIFICATION.put("Malware distribution", 1 << 7);
		CLASSIFICATION.put("APT", 1 << 8);
	}

	private static final String DEFAULT_HREF = "https://reputation.alienvault.com/reputation.snort";

	public HostReputationAgent() {
		super(HostReputationContext.REPUTATION_PARENT_AGENT_ID, 0, 0, DEFAULT_HREF);
	}

	@Override
	public String getName() {
		return "AlienVault OTX list";
	}

	@Override
	public String getDefaultCronExpr() {
		// Six fields with seconds first: 04:00:00 every day.
		return "0 0 4 * * *";
	}

	@Override
	protected void readWatchList(URLConnection connection, Writer out) throws IOException {
		Map<Long, Integer> repMap = new TreeMap<>();
		try (BufferedReader reader = getBufferedReader(connection)) {
			final Pattern ipPattern = InetAddressUtils.getIpAddressPattern();
			for (String line; (line = reader.readLine()) != null; ) {
				// Trimming first means indented comment lines are skipped too, and the address
				// match below begins at the first non-blank character.
				line = line.trim();
				if (!line.startsWith("#") && !line.isEmpty()) {
					parseHostInfo(repMap, ipPattern, line);
				}
			}
		}
		log.info("Processed " + repMap.size() + " IPs");
		HostReputationContext.setRepMap(repMap);
	}

	@Override
	public void finish() {
		HostReputationContext.setRepMap(null);
	}

	private void parseHostInfo(Map<Long, Integer> repMap, Pattern ipPattern, String line) {
		Matcher matcher = ipPattern.matcher(line);
		// lookingAt requires the address at the very start of the line, and lines without one are
		// dropped silently; any exception inside is logged and loses only that line.
		if (matcher.lookingAt()) {
			try {
				// extract IP address
				final int ipAsInt = InetAddressUtils.ip4StringToInt(matcher.group());
				final Long ip = ByteUtils.getUnsignedInteger(ipAsInt);
				// extract classifier bitmask
				int classifier = parseClassifier(line, matcher.end());
				// add to map of rep infos
				Integer mapClassifier = repMap.get(ip);
				// An address listed on several lines keeps the union of all its bits.
				if (mapClassifier != null) {
					classifier |= mapClassifier.intValue();
				}
				repMap.put(ip, Integer.valueOf(classifier));
			} catch (Exception e) {
				log.warn("Line parse failed: " + line, e);
			}
		}
	}

	private int parseClassifier(String line, int start) {
		int classifier = 0;
		int classifierStart = line.indexOf(SNORT_FIELD_SEP, start);
		if (classifierStart >= 0) {
			for (int i = classifierStart + 1, nextSep; i < line.length(); i = nextSep + 1) {
				nextSep = line.indexOf(SNORT_VALUE_SEP, i);
				if (nextSep < 0) {
					nextSep = line.length();
				}
				final String classifierName = line.substring(i, nextSep).trim();
				if (!classifierName.isEmpty()) {
					Integer classifierBit = CLASSIFICATION.get(classifierName);
					// set classifier if value exists, or unexpected bit otherwise
					classifier |= (classifierBit != null) ? classifierBit : UNEXPECTED_CLASSIFIER;
				}
			}
		}
		return classifier;
	}
}
