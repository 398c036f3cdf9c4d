/*
 * Process-wide holders that let readWatchList and sync publish interface records and IPv4 and IPv6
 * routes to other readers, with finish resetting them to null. Each list is swapped as a whole
 * through a volatile field, so readers see either the old or the new reference.
 */
package com.lanvovel.updater.agent.azure;

import com.lanvovel.updater.agent.azure.entity.VNetRoute;
import com.lanvovel.updater.agent.azure.entity.VNetRouteIPv6;
import com.lanvovel.updater.agent.azure.entity.WLRecord;

import java.util.List;

public final class AzureAgentContext {

	private static volatile List<WLRecord> wlRecords;
	private static volatile List<VNetRoute> routes;
	private static volatile List<VNetRouteIPv6> routesIPv6;

	public static List<WLRecord> getWlRecords() {
		return wlRecords;
	}
	public static void setWlRecords(List<WLRecord> wlRecords) {
		AzureAgentContext.wlRecords = wlRecords;
	}

	public static List<VNetRoute> getRoutes() {
		return routes;
	}
	public static void setRoutes(List<VNetRoute> routes) {
		AzureAgentContext.routes = routes;
	}

	public static List<VNetRouteIPv6> getRoutesIPv6() {
		return routesIPv6;
	}
	public static void setRoutesIPv6(List<VNetRouteIPv6> routesIPv6) {
		AzureAgentContext.routesIPv6 = routesIPv6;
	}
}
