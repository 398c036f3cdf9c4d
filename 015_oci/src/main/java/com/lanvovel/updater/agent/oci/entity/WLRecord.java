/*
 * Mutable holder for one address row of the OCI instances watch list. It carries the private and
 * public addresses, the instance name, the place in tenancy, compartment, region, VCN and subnet,
 * and numeric hashes of the VCN and subnet ids. Callers fill it through the setters. The duplicate
 * flag is false until a caller sets it, and every other field keeps its Java default until set.
 * toString prints the names, addresses and flags for logging, but leaves out the two hashes and
 * the duplicate flag.
 */
package com.lanvovel.updater.agent.oci.entity;

/**
 * One private IPv4 or IPv6 address of the instances watch list, with where it lives.
 */
public class WLRecord {

	private String ipAddress;
	private String publicIpAddress;
	private String instanceName;
	private String region;
	private String tenancy;
	private String compartmentName;
	private String subnetName;
	private String vcnName;
	/**
	 * A plain boolean, so a row whose flag was never set, or was set from null, reads as not
	 * primary.
	 */
	private boolean primary;
	private boolean active;
	/**
	 * This and subnetIdHash hold the ids as 64-bit hashes rather than strings. A negative value is
	 * still a valid hash.
	 */
	private long vcnIdHash;
	private long subnetIdHash;
	/**
	 * Stays false unless a caller marks this row as repeating another row.
	 */
	private boolean duplicate;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPublicIpAddress() {
		return publicIpAddress;
	}

	public void setPublicIpAddress(String publicIpAddress) {
		this.publicIpAddress = publicIpAddress;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getTenancy() {
		return tenancy;
	}

	public void setTenancy(String tenancy) {
		this.tenancy = tenancy;
	}

	public String getCompartmentName() {
		return compartmentName;
	}

	public void setCompartmentName(String compartmentName) {
		this.compartmentName = compartmentName;
	}

	public String getSubnetName() {
		return subnetName;
	}

	public void setSubnetName(String subnetName) {
		this.subnetName = subnetName;
	}

	public String getVcnName() {
		return vcnName;
	}

	public void setVcnName(String vcnName) {
		this.vcnName = vcnName;
	}

	public boolean isPrimary() {
		return primary;
	}

	/** The SDK's flag may be null (an IPv6 address has none), which counts as not primary. */
	public void setPrimary(Boolean primary) {
		// Comparing with Boolean.TRUE avoids unboxing null, which would throw a
		// NullPointerException.
		this.primary = Boolean.TRUE.equals(primary);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getVcnIdHash() {
		return vcnIdHash;
	}

	public void setVcnIdHash(long vcnIdHash) {
		this.vcnIdHash = vcnIdHash;
	}

	public long getSubnetIdHash() {
		return subnetIdHash;
	}

	public void setSubnetIdHash(long subnetIdHash) {
		this.subnetIdHash = subnetIdHash;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	@Override
	public String toString() {
		// The hashes and the duplicate flag are left out, so two rows that differ only in those
		// print alike.
		return "{ip=" + ipAddress + ", publicIp=" + publicIpAddress + ", instance=" + instanceName + ", subnet="
				+ subnetName + ", vcn=" + vcnName + ", compartment=" + compartmentName + ", tenancy=" + tenancy
				+ ", region=" + region + ", primary=" + primary + ", active=" + active + "}";
	}
}
