/*
 * Links Okta identity providers to shared connection tracking: it builds one OktaClient per
 * provider, publishes its connection map through AccountsContext when constructed, and withdraws
 * it on stop. Each poll through requestLogs reads the client's events and applies them in order.
 * Clears remove every connection of an account id. Extends add or refresh a connection keyed by
 * account name and formatted address, and ends remove that connection. Events with a missing name
 * or IP, an excluded account, or an address that cannot be formatted are skipped.
 */
package com.lanvovel.updater.agent.account.okta;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.account.AbstractClientSet;
import com.lanvovel.updater.agent.account.AccountsContext;
import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.lanvovel.updater.agent.account.entity.WConnection;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OktaClientSet extends AbstractClientSet<OktaIdp, OktaClient, OktaConnectionProperties> {
    public OktaClientSet(ILogService logService) {
        super(logService);
        // Uses the connection map inherited from AbstractClientSet, so other code that reads
        // AccountsContext sees the same live entries.
        AccountsContext.setOktaConnections(connections);
    }

    protected OktaClient buildClient(OktaIdp idp) {
        return new OktaClient(idp);
    }

    protected OktaConnectionProperties connectionProperties(OktaIdp idp, long timeMillis) {
        return new OktaConnectionProperties(idp, timeMillis);
    }

    protected void onClientBuildFailed(OktaIdp idp, Exception e) {
        log.warn("Okta client build failed", e);
        this.logService.warn(500, String.format("Okta IDP init failed: name=%s orgUrl=%s error=%s", idp.getName(), idp.getOrgUrl(), e.getMessage()));
    }

    public synchronized void stop() {
        super.stop();
        // Cleared after the parent stop so the map is no longer reachable through AccountsContext.
        AccountsContext.setOktaConnections(null);
    }

    /**
     * Per-event address errors skip just that event. Any other exception, including from readLogs,
     * abandons the rest of the batch with a warning, which the controller is told too.
     */
    protected void requestLogs(OktaIdp idp, OktaClient client) {
        if (this.stopped.get()) {
            return;
        }

        try {
            List<OktaEvent> resp = client.readLogs();

            for (OktaEvent event : resp) {
                if (log.isTraceEnabled()) {
                    log.trace(idp.getName() + ": " + event);
                }

                // Handled before the name and IP checks, because clear events built from targets
                // carry no IP.
                if (event.getEventType() == OktaEventType.USER_SESSION_CLEAR) {
                    removeAllConnections(event);
                    continue;
                }

                if (StringUtils.isEmpty(event.getAccountName()) || StringUtils.isEmpty(event.getIpAddress())) {
                    continue;
                }

                if (AccountsContext.isExcludeAccount(event.getAccountName())) {
                    continue;
                }

                String address;
                try {
                    // addressFmt can throw or return null, and either outcome skips the event.
                    address = addressFmt.format(event.getIpAddress());
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(idp.getName() + ": invalid address format: " + event.getIpAddress() + ". " + e);
                    }
                    continue;
                }

                if (address == null) {
                    continue;
                }

                WConnection con = new WConnection(event.getAccountName(), address);

                if (OktaEventType.USER_SESSION_EXTEND == event.getEventType()) {
                    // Falls back to the current time when the event has no timestamp.
                    long timeMillis = event.getTimestamp() != null ? event.getTimestamp().getTime() : System.currentTimeMillis();
                    OktaConnectionProperties props = putConnection(con, idp, timeMillis);

                    if (props != null) {
                        // Logs only when the entry has no account id yet, that is, on the first
                        // logon seen for that connection.
                        if (log.isDebugEnabled() && props.getAccountId() == null) {
                            log.debug("logon idp=" + idp.getName() + " account=" + con.getAccountName() +
                                    " accountId=" + event.getAccountId() +
                                    " addr=" + address + " type=" + event.getOriginEventType() +
                                    " timeMillis=" + timeMillis);
                        }
                        // Storing the id lets removeAllConnections later match this connection by
                        // account id.
                        props.setAccountId(event.getAccountId());
                    }

                    continue;
                }

                // Extend events never reach this point because of the continue above, so only end
                // events remove a single connection.
                if (OktaEventType.USER_SESSION_END == event.getEventType()) {
                    removeConnection(con, idp);
                }
            }
        } catch (Exception e) {
            log.warn(idp + " read failed", e);
            logService.warn(500, String.format("Okta IDP read failed: name=%s orgUrl=%s error=\"%s\"",
                    idp.getName(), idp.getOrgUrl(), e.getMessage()));
        }
    }

    private void removeAllConnections(OktaEvent event) {
        if (StringUtils.isNotEmpty(event.getAccountId())) {
            log.debug("Clear sessions for " + event.getAccountId() + " (" + event.getAccountName() + ")");
            // Removes every entry with this account id, across all addresses. An event with an
            // empty id removes nothing.
            connections.entrySet().removeIf(e -> event.getAccountId().equals(e.getValue().getAccountId()));
        }
    }

    /**
     * Empty override, so this set writes no extra logon debug output.
     */
    protected void debugLogon(WConnection con, OktaConnectionProperties props) {
    }
}
