/*
 * Tracks which addresses reported which SNMP engine ID and uses that to explain authentication
 * failures. engineChanged is called as engine IDs are learned and fills a shared multimap. On
 * error 1411, authenticationFailure looks up the failing address's engine ID in the MPv3 model. If
 * several distinct addresses share that ID, it raises one user warning per failing address. Both
 * collections are synchronized wrappers.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.lanvovel.updater.ILogService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;
import org.snmp4j.event.SnmpEngineEvent;
import org.snmp4j.event.SnmpEngineListener;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;

public class EngineIdHolder implements SnmpEngineListener, AuthenticationFailureListener {
    private static final Log log = LogFactory.getLog(EngineIdHolder.class);

    private final ILogService logService;
    private final MPv3 mpm;
    private final Multimap<OctetString, Address> engineIdMap =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
    private final Set<Address> addressesWithDuplicateEngineIds =
            Collections.synchronizedSet(new HashSet<>());

    public EngineIdHolder(ILogService logService, MPv3 mpm) {
        this.logService = logService;
        this.mpm = mpm;
    }

    @Override
    public <A extends Address> void authenticationFailure(AuthenticationFailureEvent<A> event) {
        try {
            log.warn(event.getAddress() + " auth failure: " + event.getError());
            // Only error code 1411 with a known address goes on to the duplicate check; every
            // other failure is only logged.
            if (event.getError() != 1411
                    || event.getAddress() == null) {
                return;
            }
            OctetString engineId = mpm.getEngineID(event.getAddress());
            if (engineId == null) {
                log.warn("EngineID not found: " + event.getAddress());
                return;
            }
            Collection<Address> devices;
            // Guava's synchronized multimap needs manual locking while a view is copied; the
            // LinkedHashSet also removes repeated adds of one address.
            synchronized (engineIdMap) {
                devices = new LinkedHashSet<>(engineIdMap.get(engineId));
            }
            // several devices with the same engineID
            // the same host discovered by several different addresses (addresses with the same engineID)
            if (devices.size() > 1 && addressesWithDuplicateEngineIds.add(event.getAddress())) {
                logService.warn(event.getError(), "snmp.usm.duplicate.engine.id",
                        new Object[]{"SNMP auto-discovery",
                        event.getAddress(),
                        devices.stream().map(a -> ((IpAddress)a).getInetAddress().getHostAddress())
                                .collect(Collectors.joining(", "))});
            }
        } catch (Exception e) {
            // A non-IP address fails the cast above and ends here, as does any other error, so the
            // failure is logged instead of reaching the caller.
            log.error("Authentication failure processing failed: " + e);
        }
    }

    @Override
    public void engineChanged(SnmpEngineEvent event) {
        if (event.getType() == SnmpEngineEvent.ADDED_ENGINE_ID) {
            // Only additions are recorded; no event type removes entries.
            engineIdMap.put(event.getEngineID(), event.getEngineAddress());
        }
        if (log.isDebugEnabled()) {
            log.debug("Engine: type=" + event.getType() + " e=" + event.getEngineID().toHexString()
                    + " a=" + event.getEngineAddress());
        }
    }
}
