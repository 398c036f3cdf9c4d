/*
 * Polls the Okta System Log for successful user.* events and turns them into OktaEvent records of
 * session starts, ends and clears by account and IP. The constructor requires an org URL and an
 * API token and builds a SystemLogApi from them. readLogs chooses a start time from the remembered
 * lastLogDate or from now minus the provider timeout, walks a paged iterator in ascending order,
 * and advances lastLogDate as it goes so the next call resumes there. Paging follows the Link
 * rel="next" cursor, and a failure after events have been read ends the batch rather than
 * discarding it.
 */
package com.lanvovel.updater.agent.account.okta;

import com.lanvovel.updater.agent.account.AbstractClient;
import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.okta.sdk.authc.credentials.TokenClientCredentials;
import com.okta.sdk.client.Clients;
import com.okta.sdk.resource.api.SystemLogApi;
import com.okta.sdk.resource.model.LogActor;
import com.okta.sdk.resource.model.LogClient;
import com.okta.sdk.resource.model.LogDebugContext;
import com.okta.sdk.resource.model.LogEvent;
import com.okta.sdk.resource.model.LogTarget;
import com.okta.sdk.resource.model.LogUserAgent;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class OktaClient extends AbstractClient<OktaIdp> {
    /**
     * Captures the after value from a Link entry marked rel="next": for example,
     * </api/v1/logs?after=a%2Bb&limit=100>; rel="next" yields a%2Bb, which nextCursor decodes to
     * a+b.
     */
    private static final Pattern NEXT_AFTER = Pattern.compile("<[^>]*[?&]after=([^&>]*)[^>]*>\\s*;\\s*rel=\"next\"");
    /**
     * Limits the search to event types that start with "user." and whose outcome is SUCCESS.
     */
    private static final String SEARCH_FILTER = "eventType sw \"user.\" and outcome.result eq \"SUCCESS\"";
    private final SystemLogApi systemLogApi;
    /**
     * Published time of the last event handled, which becomes the starting point of the next
     * search.
     */
    private Date lastLogDate;

    public OktaClient(OktaIdp idp) {
        super(idp);
        if (StringUtils.isEmpty(idp.getOrgUrl())) {
            throw new IllegalArgumentException(idp.getName() + ": Org URL is required");
        } else {
            String apiToken = idp.getToken();
            if (StringUtils.isEmpty(apiToken)) {
                throw new IllegalArgumentException(idp.getName() + ": API Token is required");
            } else {
                this.systemLogApi = new SystemLogApi(Clients.builder()
                        .setOrgUrl(idp.getOrgUrl())
                        .setClientCredentials(new TokenClientCredentials(apiToken)).build()
                );
            }
        }
    }

    public List<OktaEvent> readLogs() {
        if (this.stopped.get()) {
            return Collections.emptyList();
        }

        // Oldest allowed start time: with a timeout of 600000 ms and a last event seen 15 minutes
        // ago, the search restarts 10 minutes back and skips the 5 minutes before that.
        long time = System.currentTimeMillis() - idp.getTimeoutMillis();
        Date since;

        if (lastLogDate != null && lastLogDate.getTime() >= time) {
            since = lastLogDate;
        } else {
            since = new Date(time);
        }

        if (log.isDebugEnabled()) {
            log.debug(idp.getName() + ": search since " + since);
        }

        List<OktaEvent> events = new ArrayList<>();
        Iterator<LogEvent> it = listLogEventsPaged(since.toInstant().toString(), SEARCH_FILTER, "ASCENDING");
        int read = 0;

        while (hasNext(it, read)) {
            LogEvent e = it.next();
            read++;

            // Events without a publish time are skipped and do not move lastLogDate.
            if (e.getPublished() == null) {
                continue;
            }

            Date published = Date.from(e.getPublished().toInstant());

            String eventType = e.getEventType();
            OktaEventType type = OktaEventType.byType(eventType);
            // byType returns null only for a null event type, and such events still advance
            // lastLogDate.
            if (type == null) {
                if (log.isDebugEnabled()) {
                    log.debug(idp.getName() + ": unexpected eventType: " + eventType);
                }
                lastLogDate = published;
                continue;
            }

            LogActor actor = e.getActor();
            LogClient client = e.getClient();

            if (client != null && actor != null) {
                String ip = client.getIpAddress();
                if (StringUtils.isNotEmpty(ip)) {
                    if (isValid(e)) {
                        // Account name preference: alternateId, then displayName, then the actor
                        // id.
                        String accName = StringUtils.isNotEmpty(actor.getAlternateId()) ?
                                actor.getAlternateId() : (StringUtils.isNotEmpty(actor.getDisplayName()) ?
                                actor.getDisplayName() : actor.getId()
                        );
                        // The actor who triggers a clear is reported as active at its own address,
                        // while the targeted users receive the clear events below.
                        events.add(new OktaEvent(actor.getId(), accName, ip,
                                (type != OktaEventType.USER_SESSION_CLEAR ? type : OktaEventType.USER_SESSION_EXTEND),
                                eventType, published));
                    } else if (log.isDebugEnabled()) {
                        LogUserAgent usrAgent = client.getUserAgent();
                        log.debug(idp.getName() + ": ignore actor.id=" + actor.getId() + " actor.type=" + actor.getType() +
                                " client.id=" + client.getId() + " client.ip=" + ip + " eventType=" + eventType +
                                " user-agent=" + (usrAgent != null ? usrAgent.getRawUserAgent() : null)
                        );
                    }
                }
            }

            if (type == OktaEventType.USER_SESSION_CLEAR) {
                List<LogTarget> targets = e.getTarget();
                if (targets != null) {
                    for (LogTarget t : targets) {
                        if (StringUtils.isEmpty(t.getId())) {
                            continue;
                        }

                        String accName = StringUtils.isNotEmpty(t.getAlternateId()) ?
                                t.getAlternateId() : (StringUtils.isNotEmpty(t.getDisplayName()) ?
                                t.getDisplayName() : t.getId()
                        );
                        // Clear events have no IP, because they apply to every connection of the
                        // target account.
                        events.add(new OktaEvent(t.getId(), accName, null, type, eventType, published));
                    }
                }
            }

            // Advances after every handled event, so an interruption later in the loop keeps the
            // progress made so far.
            lastLogDate = published;
        }

        if (log.isDebugEnabled()) {
            log.debug(idp.getName() + ": found " + events.size() + ", last event " + lastLogDate);
        }

        return events;
    }

    /**
     * Reads the System Log page by page: each page is requested when the previous one is used up,
     * with the "after" cursor of its Link rel="next" header.
     */
    private Iterator<LogEvent> listLogEventsPaged(String since, String filter, String sortOrder) {
        return new Iterator<>() {
            private Iterator<LogEvent> page = Collections.emptyIterator();
            private String after;
            private boolean last;

            @Override
            public boolean hasNext() {
                // Fetches pages until one has events or the last page has been reached.
                while (!page.hasNext() && !last) {
                    page = systemLogApi.listLogEvents(since, null, after, filter, null, null, sortOrder).iterator();
                    // Reads the response headers of the API client's most recent call, so this
                    // must follow listLogEvents immediately.
                    after = nextCursor(systemLogApi.getApiClient().getResponseHeaders());
                    // polling with "since" always links a next page: an empty page means caught up
                    last = after == null || !page.hasNext();
                }
                return page.hasNext();
            }

            @Override
            public LogEvent next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return page.next();
            }
        };
    }

    private static String nextCursor(Map<String, List<String>> headers) {
        // Header names are compared ignoring case, so both "Link" and "link" are matched.
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if ("link".equalsIgnoreCase(h.getKey())) {
                for (String link : h.getValue()) {
                    Matcher m = NEXT_AFTER.matcher(link);
                    if (m.find()) {
                        return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return null;
    }

    /**
     * An error before any event was read is rethrown to the caller. A later error is logged and
     * ends iteration, so readLogs still returns the events it has collected.
     */
    private boolean hasNext(Iterator<LogEvent> it, int read) {
        try {
            return it.hasNext();
        } catch (RuntimeException e) {
            if (read == 0) {
                throw e;
            }
            log.warn(idp.getName() + ": read interrupted after " + read + " events, last event " + lastLogDate + ": " + ExceptionUtils.getRootCauseMessage(e));
            return false;
        }
    }

    /**
     * Events with no client id are accepted. When the debug data holds a redirectUri, the event is
     * accepted only if it begins with the org URL. Otherwise only user.authentication.sso is
     * rejected.
     */
    private boolean isValid(LogEvent e) {
        if (StringUtils.isEmpty(e.getClient().getId())) {
            return true;
        }

        LogDebugContext debugCtx = e.getDebugContext();

        if (debugCtx != null) {
            Map<String, Object> debugData = debugCtx.getDebugData();
            if (debugData != null) {
                Object uri = debugData.get("redirectUri");
                if (uri != null) {
                    return Strings.CS.startsWith(uri.toString(), idp.getOrgUrl());
                }
            }
        }

        return !"user.authentication.sso".equals(e.getEventType());
    }
}
