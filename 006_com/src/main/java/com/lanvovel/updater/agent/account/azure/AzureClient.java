/*
 * Reads sign-in records from the Microsoft Graph audit log for one AzureIdp. The constructor
 * builds a GraphServiceClient from the idp's credential, its optional scopes and optional base
 * endpoint. getAuditLogs fetches every page of sign-ins newer than a cutoff, newest first, and
 * remembers the newest creation time so the next call asks only for later records.
 */
package com.lanvovel.updater.agent.account.azure;

import com.microsoft.graph.models.SignIn;
import com.microsoft.graph.models.SignInCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.lanvovel.updater.agent.account.AbstractClient;
import com.lanvovel.updater.agent.account.entity.AzureIdp;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureClient extends AbstractClient<AzureIdp> {
    private static final Log log = LogFactory.getLog(AzureClient.class);
    private static final int MAX_PAGE_SIZE = 1000;

    private final GraphServiceClient graphServiceClient;
    /**
     * Creation time of the newest sign-in seen so far, or null until a call returns a record with
     * a creation time.
     */
    private OffsetDateTime lastCreateDate;

    public AzureClient(AzureIdp idp) {
        super(idp);
        graphServiceClient = (idp.getGraphScopes() == null) ?
                new GraphServiceClient(idp.getCredential()) :
                new GraphServiceClient(idp.getCredential(), idp.getGraphScopes().toArray(new String[0]));
        if (idp.getGraphEndpoint() != null) {
            graphServiceClient.getRequestAdapter().setBaseUrl(idp.getGraphEndpoint());
        }
    }

    public List<SignIn> getAuditLogs() {
        if (stopped.get()) {
            return Collections.emptyList();
        }
        // The cutoff is now minus the idp timeout, raised to lastCreateDate when that is later;
        // with a 10 minute timeout and a last record 4 minutes old, the filter uses the record's
        // time.
        OffsetDateTime time = OffsetDateTime.now(ZoneOffset.UTC).minus(idp.getTimeoutMillis(), ChronoUnit.MILLIS);

        if (lastCreateDate != null && time.isBefore(lastCreateDate)) {
            time = lastCreateDate;
        }
        // "gt" is strict, so the record at exactly lastCreateDate is not fetched again.
        String filter = "createdDateTime gt " + time;
        if (log.isDebugEnabled()) {
            log.debug(idp.getName() + ": filter " + filter);
        }
        List<SignIn> results = new ArrayList<>();
        SignInCollectionResponse page = graphServiceClient.auditLogs().signIns().get(conf -> {
            conf.queryParameters.filter = filter;
            conf.queryParameters.orderby = new String[] {"createdDateTime desc"};
            conf.queryParameters.top = MAX_PAGE_SIZE;
        });
        // Follows the next-page link until a page has none, collecting every page into results.
        while (page != null) {
            List<SignIn> signIns = page.getValue();

            if (signIns != null) {
                results.addAll(signIns);
            }
            String odataNextLink = page.getOdataNextLink();

            if (StringUtils.isNotEmpty(odataNextLink)) {
                page = graphServiceClient.auditLogs().signIns().withUrl(odataNextLink).get();
            }
            else {
                break;
            }
        }
        // Results are sorted by createdDateTime descending, so the first record with a time is the
        // newest; an empty result leaves lastCreateDate unchanged.
        for (SignIn v : results) {
            if (v.getCreatedDateTime() != null) {
                lastCreateDate = v.getCreatedDateTime();
                break;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(idp.getName() + ": found " + results.size() + ", " + lastCreateDate);
        }
        return results;
    }

}
