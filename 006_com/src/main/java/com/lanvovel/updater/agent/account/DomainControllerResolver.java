/*
 * Finds a domain's controllers through DNS SRV lookups, falling back to a static list. With no
 * domain, the static list is returned as is. Otherwise a successful result is cached for five
 * minutes. The lookup tries the Kerberos SRV name, then the kpasswd name, through each configured
 * DNS server in turn or through the default resolver. When a static list is also given, the DNS
 * names and static names are merged and deduplicated by resolved IP address.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.ILogService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainControllerResolver implements IDCListAware {

    private static final Log log = LogFactory.getLog(DomainControllerResolver.class);
    private static final long CACHE_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(5);

    private final String domain;
    private final List<String> dnsServers;
    private final List<String> staticDCList;
    private final ILogService logService;
    /**
     * Null until the first successful lookup; the timestamp only matters once cache is set.
     */
    private List<String> cache;
    private long cacheTimestamp;

    public DomainControllerResolver(final String domain, final List<String> dnsServers, final List<String> staticDCList,
                                    final ILogService logService) {
        // At least one of domain and static list is required; the static list alone may be null
        // when a domain is given.
        if (domain == null && staticDCList == null) {
            throw new IllegalArgumentException("No domain or DC list");
        }
        this.domain = domain;
        // An empty server list is stored as null, which selects the default resolver.
        this.dnsServers = CollectionUtils.isEmpty(dnsServers) ? null : dnsServers;
        this.staticDCList = staticDCList;
        this.cacheTimestamp = System.nanoTime();
        this.logService = logService;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public synchronized List<String> getDomainControllers() {
        if (domain == null) {
            return staticDCList;
        } else if (cache != null && (System.nanoTime() - cacheTimestamp) < CACHE_TIMEOUT_NANOS) {
            return cache;
        }

        String kerberosName = "_kerberos._tcp." + domain;
        String kpasswdName = "_kpasswd._tcp." + domain;

        Hashtable<String, String> dnsEnv = new Hashtable<String, String>();
        // Selects the JDK's JNDI DNS provider.
        dnsEnv.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

        List<String> domainControllers;
        if (dnsServers != null) {
            domainControllers = dnsServersLookupSrv(dnsEnv, kerberosName);
            if (domainControllers.isEmpty()) {
                log.warn("Lookup failed: " + kerberosName + ". Trying " + kpasswdName);
                domainControllers = dnsServersLookupSrv(dnsEnv, kpasswdName);
            }
        } else {
            domainControllers = lookupSrv(dnsEnv, kerberosName);
            if (domainControllers.isEmpty()) {
                log.warn("Lookup failed (default dns): " + kerberosName + ". Trying " + kpasswdName);
                domainControllers = lookupSrv(dnsEnv, kpasswdName);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("DC servers: " + domainControllers);
        }

        if (domainControllers.size() > 0) {
            if (this.staticDCList != null) {
                // Keyed by IP with putIfAbsent, so the first name seen wins, DNS names before
                // static ones. For example, a static entry resolving to the same IP as a DNS name
                // is dropped. The values stay names, not addresses.
                Map<String, String> dcAddresses = new LinkedHashMap<>();
                resolveDcAddresses(domainControllers, dcAddresses);
                resolveDcAddresses(this.staticDCList, dcAddresses);
                // A new list each time, so a caller still holding the previously returned list
                // keeps its content.
                cache = new ArrayList<>(dcAddresses.values());
                if (log.isDebugEnabled()) {
                    log.debug("DC servers cache: " + cache);
                }
            } else {
                cache = domainControllers;
            }
            cacheTimestamp = System.nanoTime();
        } else {
            // A failed lookup keeps any previous cache without refreshing its timestamp, so later
            // calls retry DNS until one succeeds. Before any success, the static list is returned,
            // which may be null.
            if (cache == null) {
                return staticDCList;
            }
        }

        return cache;
    }

    /**
     * A name that cannot be resolved is keyed by the name itself, so it still appears in the
     * result.
     */
    private static void resolveDcAddresses(final List<String> domainControllers, final Map<String, String> dcAddresses) {
        for (String dc : domainControllers) {
            try {
                InetAddress addr = InetAddress.getByName(dc);
                dcAddresses.putIfAbsent(addr.getHostAddress(), dc);
            } catch (Exception e) {
                log.warn("Unreachable DC: " + dc + ". " + e);
                dcAddresses.putIfAbsent(dc, dc);
            }
        }
    }

    /**
     * Rewrites the provider URL in the shared dnsEnv for each server and stops at the first one
     * returning records; it returns an empty list if none does.
     */
    private List<String> dnsServersLookupSrv(final Hashtable<String, String> dnsEnv, final String name) {
        List<String> domainControllers = new ArrayList<>();

        for (String svr : dnsServers) {
            dnsEnv.put("java.naming.provider.url", "dns://" + svr + "/.");

            domainControllers = lookupSrv(dnsEnv, name);

            if (domainControllers.size() > 0) {
                break;
            }
        }

        return domainControllers;
    }

    /**
     * Errors are logged and reported, and an empty list is returned, so the caller falls back to
     * the kpasswd name.
     */
    private List<String> lookupSrv(final Hashtable<String, String> dnsEnv, final String name) {
        List<String> domainControllers = new ArrayList<>();

        try {
            DirContext dnsCtx = new InitialDirContext(dnsEnv);

            try {

                Attributes attributes = dnsCtx.getAttributes(name, new String[]{"SRV"});
                Attribute srvAttribute = attributes.get("SRV");

                if (srvAttribute == null) {
                    log.warn("Lookup failed: " + name);
                    return domainControllers;
                }

                for (int i = 0; i < srvAttribute.size(); i++) {
                    String srvRecord = srvAttribute.get(i).toString();
                    if (log.isTraceEnabled()) {
                        log.trace("Process domain SRV record: " + srvRecord);
                    }
                    String dc = parseSRV(srvRecord);
                    if (dc != null) {
                        domainControllers.add(dc);
                    }
                }

            } finally {
                // Closes the context in finally, also when the missing-attribute branch returns
                // early.
                dnsCtx.close();
            }

        } catch (Exception e) {
            log.warn("Can't find DC servers: " + name, e);
            logService.warn(500, String.format(
                "%s. SRV record \"%s\" lookup failed due to error: %s",
                "User identity monitor", name, e));
        }
        return domainControllers;
    }

    /**
     * Takes the fourth space-separated field of "priority weight port target" and strips a
     * trailing dot. For example, "0 100 88 dc1.example.com." gives "dc1.example.com". A target of
     * one character, such as ".", is rejected with null.
     */
    private static String parseSRV(final String srvRecord) {
        String[] recParts = srvRecord.split(" ");
        if (recParts.length > 3) {
            String dc = recParts[3];

            if (dc.length() > 1) {
                if (dc.charAt(dc.length() - 1) == '.') {
                    return dc.substring(0, dc.length() - 1);
                }
                return dc;
            } else {
                log.warn("Unexpected domain controller, SRV record: " + srvRecord);
            }
        } else {
            log.warn("Unexpected domain SRV record: " + srvRecord);
        }
        return null;
    }
}
