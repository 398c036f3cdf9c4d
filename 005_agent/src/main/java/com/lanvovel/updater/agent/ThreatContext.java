package com.lanvovel.updater.agent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static storage for threat classification data such as a list of indicators,
 * and feeds-specific reputation maps.
 */
public final class ThreatContext {
	/**
	 * Plain statics shared by every caller in the process.
	 */
	private static String defaultReputation;

	private static List<ThreatIndicator> indicators;

	// feed name, and its address-reputation map
	private static Map<String, Map<byte[], String>> feedAddrReputationMap;

	private ThreatContext() {}

	/**
	 * Provides default reputation
	 */
	public static String getDefaultReputation() {
		return defaultReputation;
	}

	public static void setDefaultReputation(String defaultReputation) {
		ThreatContext.defaultReputation = defaultReputation;
	}

	public static List<ThreatIndicator> getIndicators() {
		return indicators;
	}

	public static Map<String, Map<byte[], String>> getFeedAddrReputationMap() {
		return feedAddrReputationMap;
	}

	public static void setIndicators(List<ThreatIndicator> indicators) {
		ThreatContext.indicators = indicators;
	}

	/**
	 * Adds the feeds-specific address map to the per-feed maps
	 * @param feed			name/ID of the feed source
	 * @param reputationMap	an address-reputation map of the specific feed
	 */
	public static void addReputationMap(final String feed, final Map<byte[], String> reputationMap) {
		// Created on first add. The LinkedHashMap keeps feeds in insertion order, and adding a
		// feed name again replaces its earlier map.
		if ( feedAddrReputationMap == null ) {
			feedAddrReputationMap = new LinkedHashMap<>();
		}
		feedAddrReputationMap.put(feed, reputationMap);
	}

	/**
	 * Clear previous entries of threat classification data
	 */
	public static void clear() {
		// The default reputation is kept across clear.
		indicators = null;
		feedAddrReputationMap = null;
	}
}
