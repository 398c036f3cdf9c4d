/*
 * Static helpers used by the Azure agent. They define the two watch lists it advertises, pick one
 * preferred interface record per key, and pass route disjointing to a shared VNetDisjointRoutes.
 * They also shorten Azure strings to field limits, derive names and hashes from resource IDs,
 * normalize MAC strings and convert older Azure credential objects into azure-identity
 * TokenCredential values.
 */
package com.lanvovel.updater.agent.azure;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.google.common.hash.Hashing;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.credentials.MSICredentials;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.agent.azure.entity.VNetRoute;
import com.lanvovel.updater.agent.azure.entity.VNetRouteIPv6;
import com.lanvovel.updater.agent.azure.entity.WLRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AzureAgentUtils {

	private static final Log log = LogFactory.getLog(AzureAgentUtils.class);

	/**
	 * One instance serves both disjointRoutes methods.
	 */
	private static final VNetDisjointRoutes disjointRoutes = new VNetDisjointRoutes();

	private static final int MAX_WL_STR_FIELD_LENGTH = 256;
	private static final int MAX_WL_KEY_LENGTH = 256;
	/**
	 * Limits for the abbreviate methods. StringUtils.abbreviate leaves shorter strings alone and
	 * cuts longer ones so they end in "...", so a 40-character ID becomes 33 characters plus
	 * "...", 36 in all.
	 */
	public static final int MAX_ID_LENGTH = 36;
	private static final int MAX_REGION_LENGTH = 32;
	private static final int MAX_SUBSCRIPTION_NAME_LENGTH = 64;
	private static final int MAX_VM_NAME_LENGTH = 64;
	private static final int MAX_NETWORK_LENGTH = 80;
	private static final int MAX_RES_GROUP_NAME_LENGTH = 90;
	private static final int MAX_SERVICE_NAME_LENGTH = 64;

	private AzureAgentUtils() {
	}

	/**
	 * Field order must match the values[0..2] read in AzureAgent.updateListParams: name, key,
	 * queue.
	 */
	static WatchListDto buildStorageAccountWatchList() {
		final TemplateDto tmpl = new IpfixTemplateDto();
		tmpl.setFields(Arrays.asList(
				buildStringField(MAX_WL_STR_FIELD_LENGTH),
				buildStorageAccountKeyField(),
				buildStringField(MAX_WL_STR_FIELD_LENGTH)
		));
		final WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
				new WLFieldOption("Storage account name", WLFieldOptionStatus.ENABLED),
				new WLFieldOption("Access key", WLFieldOptionStatus.ENABLED),
				new WLFieldOption("Queue name", WLFieldOptionStatus.ENABLED)
		));
		final WatchListDto wl = new WatchListDto(1, "Storage accounts", wlTmpl);
		wl.setEnabled(true);
		return wl;
	}

	static WatchListDto buildVNetWatchList() {
		final TemplateDto tmpl = new IpfixTemplateDto();
		tmpl.setFields(Arrays.asList(
				buildStringField(MAX_WL_STR_FIELD_LENGTH),
				buildStringField(MAX_WL_STR_FIELD_LENGTH),
				buildStringField(MAX_WL_STR_FIELD_LENGTH),
				buildStringField(MAX_WL_KEY_LENGTH * 2),
				buildStringField(MAX_WL_STR_FIELD_LENGTH),
				buildExporterIpv4Field()
		));
		// Only the exporter IP can be edited; the rest are disabled or hidden.
		final WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, Arrays.asList(
				new WLFieldOption("Subscription", WLFieldOptionStatus.DISABLED),
				new WLFieldOption("Region", WLFieldOptionStatus.DISABLED),
				new WLFieldOption("Resource group name", WLFieldOptionStatus.DISABLED),
				new WLFieldOption("Virtual Network ID", WLFieldOptionStatus.HIDDEN),
				new WLFieldOption("Virtual Network Name", WLFieldOptionStatus.DISABLED),
				new WLFieldOption("IPFIX exporter IP", WLFieldOptionStatus.ENABLED)
		));
		final WatchListDto wl = new WatchListDto(2, "IPFIX exporters", wlTmpl);
		wl.setEnabled(false);
		return wl;
	}

	private static TemplateField buildExporterIpv4Field() {
		final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(
				InformationElement.IPFIX_exporterIPv4Address.getId(), 0);
		fldDef.setType(new TmplIPv4FieldTypeDto("ipv4"));
		// An IPv4 address takes 4 bytes.
		fldDef.setLength(4);
		return new TemplateField(fldDef, 4);
	}

	private static TemplateField buildStringField(int length) {
		final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(
				InformationElement.IPFIX_applicationDescription.getId(), 0);
		fldDef.setType(new TmplStringFieldTypeDto("string", null));
		return new TemplateField(fldDef, length);
	}

	private static TemplateField buildStorageAccountKeyField() {
		final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
		fldDef.setType(new TmplPasswordFieldTypeDto("password"));
		return new TemplateField(fldDef, MAX_WL_KEY_LENGTH);
	}

	/**
	 * Keeps one record per key in a map and marks the others duplicate. Preference goes to an
	 * active record, then a primary one, then the later one seen. For example, if A is active and
	 * not primary and B is active and primary with the same key, B is kept and A is marked
	 * duplicate.
	 */
	public static void markDuplicateWLRecords(List<WLRecord> wlRecords) {
		final Map<String, WLRecord> recordsMap = new HashMap<>();
		for (final WLRecord rec : wlRecords) {
			final String key = rec.getKey();
			final WLRecord prev = recordsMap.get(key);
			if (prev != null) {
				if (log.isTraceEnabled()) {
					log.trace("Duplicate records: " + prev + " and " + rec);
				}

				// Starts true, so on a tie in both active and primary the earlier record is marked
				// and the newer one takes its place in the map.
				boolean prevDuplicate = true;
				if (rec.isActive() != prev.isActive()) {
					// prefer active nic over inactive
					prevDuplicate = rec.isActive();
				} else if (rec.isPrimary() != prev.isPrimary()) {
					// prefer primary nic
					prevDuplicate = rec.isPrimary();
				}
				if (prevDuplicate) {
					recordsMap.put(key, rec);
					prev.setDuplicate(true);
				} else {
					rec.setDuplicate(true);
				}
			} else {
				recordsMap.put(key, rec);
			}
		}
	}

	public static List<VNetRoute> disjointRoutes(List<VNetRoute> routes) {
		return disjointRoutes.disjoint4(routes);
	}

	public static List<VNetRouteIPv6> disjointRoutesIPv6(List<VNetRouteIPv6> routes) {
		return disjointRoutes.disjoint6(routes);
	}

	public static String abbreviateId(String id) {
		return StringUtils.abbreviate(id, MAX_ID_LENGTH);
	}

	public static String abbreviateRegion(String region) {
		return StringUtils.abbreviate(region, MAX_REGION_LENGTH);
	}

	public static String abbreviateSubscriptionName(String name) {
		return StringUtils.abbreviate(name, MAX_SUBSCRIPTION_NAME_LENGTH);
	}

	public static String abbreviateVM(String name) {
		return StringUtils.abbreviate(name, MAX_VM_NAME_LENGTH);
	}

	public static String abbreviateNetwork(String name) {
		return StringUtils.abbreviate(name, MAX_NETWORK_LENGTH);
	}

	public static String abbreviateResGroup(String name) {
		return StringUtils.abbreviate(name, MAX_RES_GROUP_NAME_LENGTH);
	}

	public static String abbreviateServiceName(String name) {
		return StringUtils.abbreviate(name, MAX_SERVICE_NAME_LENGTH);
	}

	/**
	 * Returns the text after the last slash: "/x/y/vm1" gives "vm1". With no slash, a trailing
	 * slash or null, the input is returned unchanged.
	 */
	public static String getResourceName(String id) {
		if (id != null) {
			int p = id.lastIndexOf('/');
			if (++p > 0 && p < id.length()) {
				return id.substring(p);
			}
		}
		return id;
	}

	/**
	 * SipHash-2-4 over the US-ASCII bytes gives a 64-bit hash; if hashing throws, String.hashCode
	 * widened to long is used instead.
	 */
	public static long getResourceHash(String id) {
		try {
			return Hashing.sipHash24().hashString(id, StandardCharsets.US_ASCII).asLong();
		} catch (Exception e) {
			log.debug("Resource hashing failed: " + e);
			return id.hashCode();
		}
	}

	/**
	 * Removes every non-alphanumeric ASCII character and uppercases the rest, compacting in place.
	 * For example, "00-0d-3a-1b" becomes "000D3A1B".
	 */
	public static String formatMacAddress(String mac) {
		final char[] chars = mac.toCharArray();
		int pos = 0;
		for (int i = 0; i < chars.length; i++) {
			if (CharUtils.isAsciiAlphanumeric(chars[i])) {
				chars[pos++] = Character.toUpperCase(chars[i]);
			}
		}
		return new String(chars, 0, pos);
	}

	/**
	 * A managed-identity credential maps to a new ManagedIdentityCredential and an application
	 * credential to a client-secret credential; any other type yields null.
	 */
	public static TokenCredential toTokenCredential(AzureTokenCredentials azureCreds) {
		if (azureCreds instanceof MSICredentials) {
			return new ManagedIdentityCredentialBuilder().build();
		} else if (azureCreds instanceof ApplicationTokenCredentials) {
			return toClientSecretCredentials((ApplicationTokenCredentials) azureCreds);
		} else {
			return null;
		}
	}

	private static ClientSecretCredential toClientSecretCredentials(ApplicationTokenCredentials cred) {
		try {
			// The tenant comes from the credential's domain and the authority host from its
			// environment's Active Directory endpoint; any failure is wrapped in NfiException.
			return new ClientSecretCredentialBuilder()
					.clientSecret(cred.clientSecret()).clientId(cred.clientId())
					.tenantId(cred.domain()).authorityHost(cred.environment().activeDirectoryEndpoint())
					.build();
		} catch (Exception e) {
			throw new NfiException("ClientSecretCredential build failed", e);
		}
	}
}
