package com.lanvovel.updater.agent.snmp.tier;

/**
 * Outcome of classifying one IP address against the special-use prefix
 * tables of {@link AddressClassifier}.
 *
 * <ul>
 *   <li>{@link #EXCLUDED}: the address says nothing about reachability.</li>
 *   <li>{@link #INTERNAL}: private address space.</li>
 *   <li>{@link #PERIMETER}: routable address space.</li>
 *   <li>{@link #PERIMETER_IF_CORROBORATED}: link-local space, perimeter only
 *       when backed by other evidence.</li>
 * </ul>
 */
public enum AddressClass {
	/**
	 * EXCLUDED is also what a null address or one outside every IPv6 row yields.
	 */
	EXCLUDED, INTERNAL, PERIMETER, PERIMETER_IF_CORROBORATED
}
