/*
 * Creates and tracks SNMP4J sessions that share one set of security protocols and an optional
 * worker pool. addUser hands out the current session, building the first one lazily and replacing
 * it with a fresh session and USM when an SNMPv3 user name repeats. Every session built is kept in
 * snmpList so that onFailed can cancel the pool and close them all.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.SnmpUtils;
import com.lanvovel.updater.ILogService;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;
import org.snmp4j.util.WorkerPool;

public class SnmpBuilder {
    private final SecurityProtocols secProtocols;
    private final WorkerPool threadPool;
    private final Set<String> securityNames = new HashSet<>();
    private final List<Snmp> snmpList = new ArrayList<>();
    private final ILogService logService;
    private USM usm;
    private Snmp snmp;

    public SnmpBuilder(int threadsCount, ILogService logService) {
        this.logService = logService;

        secProtocols = new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.any);

        // One pool thread per 250 requested threads, with a pool only when that gives more than 1:
        // 500 gives 2 threads, while 499 gives 1 and leaves the pool null, so sessions use the
        // plain dispatcher.
        int threadPoolSize = threadsCount / 250;
        if (threadPoolSize > 1) {
            threadPool = ThreadPool.create("snmp-msg-tp", threadPoolSize);
        } else {
            threadPool = null;
        }
    }

    public void onFailed() {
        if (threadPool != null) {
            threadPool.cancel();
        }

        // Close errors are swallowed so that one failing session does not stop the rest from being
        // closed.
        for (Snmp snmp : snmpList) {
            try {
                snmp.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public WorkerPool getThreadPool() {
        return threadPool;
    }

    public List<Snmp> getSnmpList() {
        return snmpList;
    }

    public Snmp addUser(SnmpCredentials cred) throws SocketException {
        if (snmp == null) {
            snmp = buildSnmp();
        }

        // Only v3 credentials touch the name set and the USM; v1 and v2c requests reuse the
        // current session as it is.
        if (cred.getVersion() == SnmpConstants.version3) {
            // A user name already registered gets a fresh Snmp instance with its own USM
            if (!securityNames.add(cred.getUserName())) {
                // Example: users A, B, A register A and B in session 1, then the second A builds
                // session 2 and the name set is reset to just A.
                snmp = buildSnmp();
                securityNames.clear();
                securityNames.add(cred.getUserName());
            }
            // buildSnmp reassigns usm, so it always refers to the newest session's USM and the
            // user lands in the session being returned.
            SnmpUtils.registerUser(usm, cred);
        }

        return snmp;
    }

    private Snmp buildSnmp() throws SocketException {
        // Each session gets its own USM with a newly created local engine ID and engine boots of
        // 0.
        usm = new USM(secProtocols, new OctetString(MPv3.createLocalEngineID()), 0);

        MPv3 mpv3 = new MPv3(usm);
        EngineIdHolder engineHolder = new EngineIdHolder(logService, mpv3);

        // Engine ID cache disabled
        mpv3.setMaxEngineIdCacheSize(0);
        mpv3.addSnmpEngineListener(engineHolder);

        MessageDispatcherImpl md = new MessageDispatcherImpl();
        md.addMessageProcessingModel(new MPv1());
        md.addMessageProcessingModel(new MPv2c());
        md.addMessageProcessingModel(mpv3);
        md.addAuthenticationFailureListener(engineHolder);

        // Creating the UDP transport can throw the SocketException that addUser declares.
        Snmp snmp = new Snmp(
                threadPool != null
                        ? new MultiThreadedMessageDispatcher(threadPool, md)
                        : md,
                new DefaultUdpTransportMapping()
        );
        snmpList.add(snmp);

        return snmp;
    }
}
