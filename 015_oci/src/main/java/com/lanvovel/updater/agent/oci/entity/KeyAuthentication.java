/*
 * Immutable set of API-key credentials built through the nested Builder. It holds the tenancy,
 * user, key fingerprint, private key file path, passphrase, default region and a display name.
 * build falls back to a shortened tenancy OCID when no name is given. toString leaves out the key
 * file and passphrase.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;

import org.apache.commons.lang3.StringUtils;

public final class KeyAuthentication {

	private final String name;
	private final String tenancyId;
	private final String userId;
	private final String fingerprint;
	private final String privateKeyFile;
	/**
	 * The array is stored as handed to the builder, and the getter returns the same array.
	 * Clearing it through any reference therefore affects this object.
	 */
	private final char[] passPhrase;
	private final String defaultRegion;
	
	private KeyAuthentication(Builder bld) {
		
		name = bld.name;
		tenancyId = bld.tenancyId;
		userId = bld.userId;
		fingerprint = bld.fingerprint;
		privateKeyFile = bld.privateKeyFile;
		passPhrase = bld.passPhrase;
		defaultRegion = bld.defaultRegion;
	}
	
	public String getName() {
		return name;
	}

	public String getTenancyId() {
		return tenancyId;
	}

	public String getUserId() {
		return userId;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getPrivateKeyFile() {
		return privateKeyFile;
	}

	public char[] getPassPhrase() {
		return passPhrase;
	}

	public String getDefaultRegion() {
		return defaultRegion;
	}

	@Override
	public String toString() {
		// Prints only truncated ids, the fingerprint and the region. The name, key file path and
		// passphrase are left out.
		return "KeyAuthentication{" +
				"tenancyId=..." + OciAgentUtils.truncateOcid(tenancyId) +
				", userId=..." + OciAgentUtils.truncateOcid(userId) +
				", fingerprint=" + fingerprint +
				", defaultRegion=" + defaultRegion + '}';
	}

	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private String name;
		private String tenancyId;
		private String userId;
		private String fingerprint;
		private String privateKeyFile;
		private char[] passPhrase;
		private String defaultRegion;
	
		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setTenancyId(String tenancyId) {
			this.tenancyId = tenancyId;
			return this;
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setFingerprint(String fingerprint) {
			this.fingerprint = fingerprint;
			return this;
		}

		public Builder setPrivateKeyFile(String privateKeyFile) {
			this.privateKeyFile = privateKeyFile;
			return this;
		}

		public Builder setPassPhrase(char[] passPhrase) {
			this.passPhrase = passPhrase;
			return this;
		}

		public Builder setDefaultRegion(String defaultRegion) {
			this.defaultRegion = defaultRegion;
			return this;
		}

		public KeyAuthentication build() {
			
			// isEmpty treats null and "" alike. The derived name is written back into the builder,
			// so a later build from the same builder keeps it.
			if (StringUtils.isEmpty(name))
				name = OciAgentUtils.truncateOcid(tenancyId);
			
			return new KeyAuthentication(this);
		}		
	}
}
