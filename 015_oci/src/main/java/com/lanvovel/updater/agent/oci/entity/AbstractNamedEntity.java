package com.lanvovel.updater.agent.oci.entity;

import java.util.Objects;

/**
 * Base for OCI entities identified by an OCID (or key) and a name. Two entities of the same class
 * with the same id and name are equal, so copies made on separate syncs compare and hash alike.
 */
public abstract class AbstractNamedEntity {

	private final String id;
	private final String name;

	protected AbstractNamedEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AbstractNamedEntity e = (AbstractNamedEntity) o;
		return Objects.equals(id, e.id) && Objects.equals(name, e.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
