/*
 * Turns Azure sign-in records into WConnection entries by extending AbstractClientSet with an
 * AzureClient factory, a properties factory and failure and debug hooks. The connections store,
 * addressFmt, logService and putConnection come from that base. Construction publishes the
 * connections store through AccountsContext, and stop clears it again. For each idp, requestLogs
 * pulls sign-ins from its AzureClient and keeps only successful ones that have a user principal
 * name and a formattable IP address and whose account is not excluded. Each kept sign-in is stored
 * with its creation time.
 */
package com.lanvovel.updater.agent.account.azure;

import com.microsoft.graph.models.SignIn;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.account.AbstractClientSet;
import com.lanvovel.updater.agent.account.AccountsContext;
import com.lanvovel.updater.agent.account.entity.AzureIdp;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AzureClientSet extends AbstractClientSet<AzureIdp, AzureClient, WConnectionProperties<AzureIdp>> {

    public AzureClientSet(ILogService logService) {
        super(logService);
        // Makes this set's connections visible through AccountsContext until stop sets it back to
        // null.
        AccountsContext.setAzureConnections(connections);
    }

    @Override
    protected AzureClient buildClient(AzureIdp idp) {
        return new AzureClient(idp);
    }

    @Override
    protected WConnectionProperties<AzureIdp> connectionProperties(AzureIdp idp, long timeMillis) {
        return new WConnectionProperties<>(idp, timeMillis);
    }

    @Override
    protected void onClientBuildFailed(AzureIdp idp, Exception e) {
        log.warn("Azure client build failed", e);
        // Besides the local log, the failure goes to the log service with code 500, naming the
        // idp, tenant and application ids and the exception message.
        logService.warn(500,
                String.format("Microsoft Entra ID IDP init failed: name=%s tenantId=%s applicationId=%s error=\"%s\"",
                        idp.getName(), idp.getTenantId(), idp.getApplicationId(), e.getMessage()));
    }

    @Override
    public synchronized void stop() {
        super.stop();
        AccountsContext.setAzureConnections(null);
    }

    @Override
    protected void requestLogs(AzureIdp idp, AzureClient client) {
        // Checked before the remote call so a stopped set does no further reads.
        if (stopped.get()) {
            return;
        }
        try {
            List<SignIn> resp = client.getAuditLogs();

            for (SignIn si : resp) {
                if (log.isTraceEnabled()) {
                    log.trace(si.getCreatedDateTime() +
                            " addr=" + si.getIpAddress() +
                            " usr=" + si.getUserPrincipalName() +
                            " err=" + (si.getStatus() != null ? si.getStatus().getErrorCode() : "0")
                    );
                }
                // A sign-in is kept only when all four checks pass; for example a record with an
                // IP address but an empty user principal name is skipped.
                if (!StringUtils.isEmpty(si.getUserPrincipalName()) &&
                        !StringUtils.isEmpty(si.getIpAddress()) &&
                        !isError(si) &&
                        !AccountsContext.isExcludeAccount(si.getUserPrincipalName())) {
                    String address;

                    try {
                        address = addressFmt.format(si.getIpAddress());
                    }
                    catch (Exception e) {
                        if (log.isDebugEnabled()) {
                            log.debug(idp.getName() + ": invalid address format: " + si.getIpAddress() + ". " + e);
                        }
                        continue;
                    }
                    if (address == null) {
                        continue;
                    }
                    WConnection con = new WConnection(si.getUserPrincipalName(), address);
                    // A sign-in with no creation time is stored with the current time instead.
                    long timeMillis = (si.getCreatedDateTime() != null) ?
                            si.getCreatedDateTime().toInstant().toEpochMilli() :
                            System.currentTimeMillis();
                    putConnection(con, idp, timeMillis);
                }
            }
        }
        catch (Exception e) {
            log.warn(idp + " read failed", e);
        }
    }

    /**
     * A missing status or missing error code counts as success; only a non-zero error code marks a
     * failed sign-in.
     */
    private static boolean isError(SignIn si) {
        return si.getStatus() != null && si.getStatus().getErrorCode() != null &&
                si.getStatus().getErrorCode() != 0;
    }

    @Override
    protected void debugLogon(WConnection con, WConnectionProperties<AzureIdp> props) {
        log.debug("logon idp=" + props.getIdp().getName() +
                " account=" + con.getAccountName() +
                " addr=" + con.getAddress() +
                " timeMillis=" + props.getTimeMillis()
        );
    }

}
