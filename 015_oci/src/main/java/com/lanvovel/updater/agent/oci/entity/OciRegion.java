package com.lanvovel.updater.agent.oci.entity;

/**
 * Region identified by its key (e.g. PHX), or its region code (e.g. phx) when no subscription was
 * read, and named by its region id (e.g. us-phoenix-1).
 */
public final class OciRegion extends AbstractNamedEntity {

	public OciRegion(String id, String name) {
		super(id, name);
	}
}
