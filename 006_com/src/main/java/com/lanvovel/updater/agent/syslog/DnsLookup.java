/*
 * Resolves a host name to its IP address strings and caches each result per host name, including
 * null results. getAllAddresses checks the cache first. If DNS servers were configured, it asks
 * each one in turn through JNDI for A and AAAA records. If no server gives an address, or none
 * were configured, it uses the JVM resolver, which drops loopback addresses.
 * removeExpiredCachedAddresses must be called to evict entries: found addresses after one hour,
 * null results after five minutes.
 */
package com.lanvovel.updater.agent.syslog;

import com.google.common.net.InetAddresses;
import com.lanvovel.updater.agent.account.AgentUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DnsLookup {
	private static final Log log = LogFactory.getLog(DnsLookup.class);
	private static final long EXPIRATION_NANOS = TimeUnit.HOURS.toNanos(1);
	private static final long EXPIRATION_NEGATIVE_NANOS = TimeUnit.MINUTES.toNanos(5);
	private static final String[] DNS_ATTR_IDS = new String[]{"A", "AAAA"};

	private final List<Hashtable<String, String>> dnsEnvs;
	private final Map<String, Addresses> cache = new ConcurrentHashMap<>();

	public DnsLookup(List<String> dnsServers) {
		if (CollectionUtils.isEmpty(dnsServers)) {
			// A null value makes every lookup go straight to the JVM resolver.
			dnsEnvs = null;
		} else {
			dnsEnvs = new ArrayList<>(dnsServers.size());
			for (String svr : dnsServers) {
				Hashtable<String, String> env = new Hashtable<>();
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
				env.put(Context.PROVIDER_URL, "dns://" + svr + "/.");
				dnsEnvs.add(env);
			}
		}
	}

	public String[] getAllAddresses(String hostName) {
		Addresses addrs = cache.get(hostName);
		// The wrapper is stored even when its array is null, so a cached failure returns null with
		// no new lookup until it expires.
		if (addrs != null) {
			return addrs.addresses;
		}
		if (log.isTraceEnabled()) {
			log.trace("Lookup " + hostName);
		}

		String[] ips;
		if (dnsEnvs == null) {
			ips = defaultLookup(hostName);
		} else {
			ips = customLookup(hostName);
			if (ips == null) {
				ips = defaultLookup(hostName);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Lookup " + (ips == null ? 0 : ips.length) + " IPs for " + hostName);
			if (ips != null && log.isTraceEnabled()) {
				log.trace(hostName + ": " + Arrays.toString(ips));
			}
		}
		// After a fallback, defaultLookup has already cached the result; this put replaces it with
		// the same array and a fresh timestamp.
		cache.put(hostName, new Addresses(ips));
		return ips;
	}

	private String[] defaultLookup(String hostName) {
		String[] ips;
		try {
			InetAddress[] addresses = InetAddress.getAllByName(hostName);
			if (ArrayUtils.isEmpty(addresses)) {
				ips = null;
			} else {
				ips = new String[addresses.length];
				int i = 0;
				for (InetAddress a : addresses) {
					if (!a.isLoopbackAddress()) {
						ips[i++] = InetAddresses.toAddrString(a);
					}
				}
				// For example, three results with one loopback leave i=2, so the array is trimmed
				// to two. If every result is loopback, the method returns null.
				if (i != ips.length) {
					ips = i > 0 ? Arrays.copyOf(ips, i) : null;
				}
			}
		} catch (Throwable e) {
			if (log.isDebugEnabled()) {
				log.debug(hostName + " lookup failed: " + e);
			}
			ips = null;
		}
		cache.put(hostName, new Addresses(ips));
		return ips;
	}

	private String[] customLookup(String hostName) {
		for (Hashtable<String, String> env : dnsEnvs) {
			try {
				DirContext dnsCtx = new InitialDirContext(env);
				try {
					Attributes attributes = dnsCtx.getAttributes(hostName, DNS_ATTR_IDS);
					List<String> ips = new ArrayList<>();

					for (String id : DNS_ATTR_IDS) {
						Attribute a = attributes.get(id);
						if (a == null) {
							if (log.isDebugEnabled()) {
								log.debug(env.get(Context.PROVIDER_URL) + " record " + id + " lookup failed: " + hostName);
							}
						} else {
							for (int i = 0; i < a.size(); i++) {
								Object address = a.get(i);
								if (address != null) {
									try {
										// Addresses that format to null are skipped. Formatting
										// errors are logged, and the loop goes on to the next
										// value.
										String fmt = AgentUtils.formatAddress(address.toString());
										if (fmt != null) {
											ips.add(fmt);
										}
									} catch (Exception e) {
										log.warn("Invalid address format: " + address);
									}
								}
							}
						}
					}
					// This server answered but gave no usable address, so the next server is
					// tried.
					if (ips.size() <= 0) {
						continue;
					}
					return ips.toArray(new String[ips.size()]);
				} finally {
					dnsCtx.close();
				}
			} catch (Throwable e) {
				if (log.isDebugEnabled()) {
					log.debug(env.get(Context.PROVIDER_URL) + " " + hostName + " lookup failed: " + e);
				}
			}
		}
		return null;
	}

	public void removeExpiredCachedAddresses() {
		long now = System.nanoTime();
		// The lifetime depends on the entry: one hour for resolved addresses, five minutes for
		// null results.
		cache.values().removeIf(a -> (now - a.timestampNanos) > (a.addresses != null ? EXPIRATION_NANOS : EXPIRATION_NEGATIVE_NANOS));
	}

	public int size() {
		return cache.size();
	}

	private static class Addresses {
		final String[] addresses;
		final long timestampNanos;

		Addresses(String[] addresses) {
			this.addresses = addresses;
			this.timestampNanos = System.nanoTime();
		}
	}
}
