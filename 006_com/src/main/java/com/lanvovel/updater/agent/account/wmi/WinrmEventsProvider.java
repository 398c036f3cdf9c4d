/*
 * Fetches domain controller security-log events over WinRM. It runs the inherited windowed WQL
 * queries through a WSManService and passes each returned row to an EventsConsumer. requestEvents
 * builds the endpoint and authentication from a snapshot of the credentials, then executeQuery
 * walks windows until getQueryNextInterval returns null. A TimeoutException can trigger a delayed
 * retry, which resumes from the time stored in the consumer's sessions. TLS settings are written
 * into a static parameter object read from the WinRM library, and tuning comes from system
 * properties read once at class load.
 */
package com.lanvovel.updater.agent.account.wmi;

import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.updater.agent.account.AgentUtils;
import com.lanvovel.updater.agent.account.EventsConsumer;
import com.lanvovel.updater.agent.account.entity.CimInterval;
import com.lanvovel.updater.agent.account.wsman.WSManService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.metricshub.winrm.WinRMHttpProtocolEnum;
import org.metricshub.winrm.exceptions.WinRMException;
import org.metricshub.winrm.service.WinRMEndpoint;
import org.metricshub.winrm.service.client.WinRMInvocationHandler;
import org.metricshub.winrm.service.client.auth.AuthenticationEnum;
import org.metricshub.winrm.service.client.auth.TrustAllX509Manager;

public class WinrmEventsProvider extends AbstractDCEventsProvider {
    private static final Log log = LogFactory.getLog(WinrmEventsProvider.class);
    /**
     * Per-query enumeration timeout in milliseconds, passed to executeWql.
     */
    private static final long WMI_ENUMERATION_TIMEOUT = AgentUtils.getSystemLongProperty("winrmEnumerationTimeout", 50000);
    /**
     * With the default of 0, a timeout is rethrown at once and never retried.
     */
    private static final int MAX_RETRIES = (int) AgentUtils.getSystemLongProperty("winrmMaxRetries", 0);
    private static final long RETRY_MILLIS = AgentUtils.getSystemLongProperty("winrmRetryMillis", 10000);
    /**
     * True keeps the JVM default SSLContext. False installs a trust-all manager in configureTls.
     */
    private static final boolean USE_DEFAULT_SSL_CONTEXT = AgentUtils.getSystemBooleanProperty("winrmTlsVerifyEnable", true);
    private static final boolean USE_DEFAULT_HOSTNAME_VERIFIER = AgentUtils.getSystemBooleanProperty("winrmHostnameVerifierEnable", true);
    /**
     * Upper bound that setEventsLimit applies to eventsLimit.
     */
    private static final int POLL_MAX_ELEMENTS = AgentUtils.getSystemUnsignedIntProperty("winrmPollMaxElements", 10000);

    /**
     * This is the library's static object, not a copy, so setting it here changes that shared
     * state. It is null if configureTls failed.
     */
    private final TLSClientParameters tlsParams;
    /**
     * Volatile so a requestEvents call on another thread sees the latest setCredentials. Each call
     * reads it once, so one run uses one set of credentials.
     */
    private volatile WinrmCredentials credentials;

    public WinrmEventsProvider() {
        tlsParams = configureTls();
        log.info("wmiQueryTimeout=" + WMI_QUERY_TIMEOUT +
            " wmiQuerySpan=" + MAX_TIME_INTERVAL +
            " winrmEnumerationTimeout=" + WMI_ENUMERATION_TIMEOUT +
            " winrmHostnameVerifierEnable=" + USE_DEFAULT_HOSTNAME_VERIFIER +
            " winrmTlsVerifyEnable=" + USE_DEFAULT_SSL_CONTEXT +
            " winrmMaxRetries=" + MAX_RETRIES +
            " winrmRetryMillis=" + RETRY_MILLIS +
            " winrmPollMaxElements=" + POLL_MAX_ELEMENTS +
            " winrmRequestTotalEstimate=" + WSManService.REQUEST_ESTIMATE);
    }

    @Override
    public void setEventsLimit(int limit) {
        // For example, a requested limit of 50000 with the default cap becomes 10000.
        this.eventsLimit = Math.min(limit, POLL_MAX_ELEMENTS);
    }

    public void setCredentials(WinrmCredentials credentials) {
        if (credentials == null) {
            throw new IllegalArgumentException("WinRM credentials are required");
        }
        this.credentials = credentials;
    }

    @Override
    public void setSSLContext(SSLContext context) {
        // The supplied context is applied only when verification is enabled; otherwise the
        // trust-all setup stays in place.
        if (USE_DEFAULT_SSL_CONTEXT) {
            tlsParams.setSslContext(context);
        }
    }

    @Override
    public void finish() {
        try {
            // Clears credentials cached by WSManService. Any failure is only logged, so finish
            // never throws.
            int size = WSManService.clearCredentials();
            if (log.isDebugEnabled()) {
                log.debug("Cleaning credentials: " + size);
            }
        } catch (Exception e) {
            log.warn("Credentials get failed", e);
        }
    }

    @Override
    public void requestEvents(String dc, long afterMs, EventsConsumer eventsConsumer) throws ExecutionException, TimeoutException {
        // Snapshot, so a concurrent setCredentials cannot mix old and new values within this call.
        final var creds = this.credentials;
        // Any protocol string other than exactly "HTTPS", including null, selects HTTP.
        final var proto = WinRMHttpProtocolEnum.HTTPS.name().equals(creds.getProtocol()) ? WinRMHttpProtocolEnum.HTTPS : WinRMHttpProtocolEnum.HTTP;
        final var winRMEndpoint = new WinRMEndpoint(proto, dc, creds.getPort(), creds.getUsername(), creds.getPassword(), null);
        Path ticketCache;
        // NTLM over HTTP gets a per-controller file in the temp directory, and NTLM over HTTPS
        // gets none. Kerberos uses the configured cache path if one is set.
        if (creds.isNtlm()) {
            ticketCache = proto == WinRMHttpProtocolEnum.HTTP ? Path.of(System.getProperty("java.io.tmpdir"), "nfo-tkt-" + dc) : null;
        } else {
            ticketCache = creds.getKerberosTicketCache() != null ? Path.of(creds.getKerberosTicketCache()) : null;
        }
        // queriesCnt keeps the consumer's query counter as of the last timeout, so progress can be
        // detected.
        int retries = 0;
        int queriesCnt = 0;
        while (true) {
            assertNotStopped();
            try {
                // A fresh service is built for each attempt, and try-with-resources closes it
                // before the method returns or retries.
                try (WSManService service = new WSManService(winRMEndpoint,
                    WMI_QUERY_TIMEOUT,
                    ticketCache,
                    List.of(creds.isNtlm() ? AuthenticationEnum.NTLM : AuthenticationEnum.KERBEROS),
                    eventsLimit)) {
                    // The last argument is true only for NTLM over plain HTTP, the one case where
                    // executeQuery resets encryption after a timeout.
                    executeQuery(dc, afterMs, eventsConsumer, service, creds.isNtlm() && proto == WinRMHttpProtocolEnum.HTTP);
                }
                return;
            } catch (TimeoutException e) {
                assertNotStopped();
                // Retries only while budget remains and the consumer's query counter has grown
                // since the previous timeout. For example, with MAX_RETRIES 2, the counter going
                // from 0 to 3 allows a retry; a second timeout with the counter still at 3
                // rethrows.
                if (retries < MAX_RETRIES && eventsConsumer.getQueriesCounter() > queriesCnt) {
                    queriesCnt = eventsConsumer.getQueriesCounter();
                    retries++;
                    log.info(dc + ": TimeoutException, retry " + retries);
                    try {
                        // Waiting on stopped lets stop cut the delay short. The next loop pass
                        // then throws from assertNotStopped.
                        synchronized (stopped) {
                            stopped.wait(RETRY_MILLIS);
                        }
                    } catch (InterruptedException ie) {
                        log.debug(dc + ": Retry interrupted");
                        // An interrupt ends the call normally, without rethrowing.
                        return;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private void executeQuery(String dc, long afterMs, EventsConsumer eventsConsumer, WSManService service, boolean ntlmEncryption)
        throws TimeoutException {
        int eventsCnt = 0;
        // Counts windows for the summary log written in finally.
        int i = 1;
        try {
            for (CimInterval cimInt = getQueryFirstInterval(eventsConsumer.getSessions(), afterMs);
                 cimInt != null; i++, cimInt = getQueryNextInterval(cimInt)) {
                assertNotStopped();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug(dc + ": requesting events " + cimInt + " (" + i + ")");
                    }
                    eventsConsumer.reset();
                    // connectionsMonitored is passed as ignoreLogoffEvents, so when it returns
                    // true the query omits identifiers 4634 and 4647.
                    String query = buildQuery(cimInt, eventsConsumer.connectionsMonitored());
                    List<Map<String, Object>> result = service.executeWql(query, WMI_ENUMERATION_TIMEOUT);
                    result.forEach(row -> onEvent(dc, eventsConsumer, row));
                    eventsCnt += result.size();
                    eventsConsumer.addEventsReceived(result.size());
                    // An empty window records its start as the stored time, so later windows and
                    // retries begin no earlier than that point.
                    if (result.isEmpty()) {
                        updateLastEventTime(eventsConsumer.getSessions(), cimInt);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(dc + ": events received " + result.size());
                    }
                } catch (TimeoutException e) {
                    // Records the failing window's start before rethrowing, so the retry in
                    // requestEvents resumes at this window, not at afterMs.
                    if (ntlmEncryption) {
                        resetEncryption(service);
                    }
                    updateLastEventTime(eventsConsumer.getSessions(), cimInt);
                    throw e;
                }
            }
        } catch (WinRMException e) {
            // The ExecutionException keeps the WinRM exception's cause rather than the exception
            // itself. The message falls back to its string form when there is no message.
            throw new ExecutionException("WinRM query execution failed: " + (e.getMessage() != null ? e.getMessage() : e), e.getCause());
        } finally {
            // Runs on success and on failure alike.
            log.info(dc + ": processed intervals=" + i + " events=" + eventsCnt);
        }
    }

    /**
     * A row missing any of the four fields is skipped with a debug log. A row whose time or
     * message is empty is dropped silently. The record number is read as unsigned 32-bit, so
     * "4294967295" becomes 4294967295 rather than -1.
     */
    private void onEvent(String dc, EventsConsumer ec, Map<String, Object> row) {
        Object recNum = row.get(REC_NUMBER_FLD);
        if (recNum == null) {
            onMissingField(dc, REC_NUMBER_FLD);
            return;
        }
        long num = Integer.toUnsignedLong(Integer.parseUnsignedInt(recNum.toString()));

        String time = (String) row.get(TIME_WRITTEN_FLD);
        if (time == null) {
            onMissingField(dc, TIME_WRITTEN_FLD);
            return;
        }

        Object eventIdentifier = row.get(EVENT_ID_FLD);
        if (eventIdentifier == null) {
            onMissingField(dc, EVENT_ID_FLD);
            return;
        }
        int eventId = Integer.parseInt(eventIdentifier.toString());

        String message = (String) row.get(MESSAGE_FLD);
        if (message == null) {
            onMissingField(dc, MESSAGE_FLD);
            return;
        }
        if (StringUtils.isNotEmpty(time) && StringUtils.isNotEmpty(message)) {
            ec.accept(num, eventId, time, message);
        }
    }

    private static void onMissingField(String dc, String field) {
        if (log.isDebugEnabled()) {
            log.debug(dc + ": missing " + field);
        }
    }

    /**
     * Nothing to release; per-attempt services are closed in requestEvents.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Failures are logged and swallowed, so the caller still sees the original timeout.
     */
    private static void resetEncryption(WSManService service) {
        try {
            service.resetEncryption();
        } catch (Exception e) {
            log.warn("Credentials reset failed", e);
        }
    }

    /**
     * Reads the library's private static TLS_CLIENT_PARAMETERS by reflection and changes it in
     * place. An enabled hostname verifier keeps the CN check, and a disabled one turns it off.
     * Returns null after logging if anything fails.
     */
    private static TLSClientParameters configureTls() {
        try {
            TLSClientParameters tlsParams = (TLSClientParameters) FieldUtils.readDeclaredStaticField(WinRMInvocationHandler.class,
                "TLS_CLIENT_PARAMETERS",
                true);
            tlsParams.setUseHttpsURLConnectionDefaultHostnameVerifier(USE_DEFAULT_HOSTNAME_VERIFIER);
            tlsParams.setDisableCNCheck(!USE_DEFAULT_HOSTNAME_VERIFIER);
            if (USE_DEFAULT_SSL_CONTEXT) {
                tlsParams.setTrustManagers(null);
                tlsParams.setSslContext(SSLContext.getDefault());
            } else {
                tlsParams.setTrustManagers(new TrustManager[]{new TrustAllX509Manager()});
                tlsParams.setSslContext(null);
            }
            return tlsParams;
        } catch (Exception e) {
            log.error("TLS configuration failed", e);
            return null;
        }
    }
}
