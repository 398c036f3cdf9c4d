/*
 * Route table rule pairing a destination OCID with an address range. getRank, required by IRoute,
 * is left to subclasses.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.routes.IRoute;

public abstract class RouteRule<R> implements IRoute<R> {
	
	protected final String destId;
	protected final R range;
	
	protected RouteRule(String destId, R range) {
		this.destId = destId;
		this.range = range;
	}

	public String getDestId() {
		return destId;
	}

	public R getRange() {
		return range;
	}
}
