/*
 * Pulls indicator objects from a TAXII 2.1 endpoint page by page and keeps the IP and domain
 * indicators it can use. readWatchList starts a fresh list and hands off to the inherited URL
 * reader, with headers set by configureConnection. The connection-taking readWatchList parses one
 * response envelope. When more data remains and the agent is still active, it repoints href at the
 * next page and reads again; href is restored to the original URL afterwards. Results are read
 * with getCollection between readWatchList and finish.
 */
package com.lanvovel.updater.agent.taxii;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.UrlAgent;
import com.lanvovel.updater.agent.stix.Indicator;
import com.lanvovel.updater.agent.stix.IndicatorType;
import com.lanvovel.updater.agent.stix.StixPattern;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaxiiAgent extends UrlAgent {

    private static final Log log = LogFactory.getLog(TaxiiAgent.class);
    /**
     * Server URL captured at construction. Every follow-up page URL is built from it, and href is
     * reset to it after a run, so query parameters never pile up across pages or runs.
     */
    private final URL originUrl;
    private final String name;
    private final String authorization;
    private final boolean resolveDomains;
    private final boolean ipv6Support;
    /**
     * Set by init and cleared by stop. A cleared flag turns a pending next page into an
     * AgentInterruptedException instead of another request.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Indicators from the current run, shared by all its pages and by StixPattern; null before the
     * first run and after finish.
     */
    private List<Indicator> indicators;

    private TaxiiAgent(TaxiiAgentBuilder builder) {
        super(builder.agentId, builder.moduleId, builder.watchListId, builder.serverUrl);
        originUrl = this.href;
        name = StringUtils.isNotEmpty(builder.name) ? builder.name : originUrl.getHost();
        ipv6Support = builder.ipv6Support;
        resolveDomains = builder.resolveDomains;

        // User plus password gives Basic auth over base64 of "user:password" in the platform
        // charset (user "u", password "p" gives "dTpw"). A password alone becomes a Bearer token,
        // a user without a password is rejected, and neither sends no Authorization header.
        if (StringUtils.isNotEmpty(builder.userName)) {
            if (StringUtils.isNotEmpty(builder.password)) {
                authorization = "Basic " + Base64.getEncoder().encodeToString(
                        (builder.userName + ":" + builder.password).getBytes());
            } else {
                throw new IllegalArgumentException(name + ": TAXII password is required when username is specified");
            }
        } else {
            if (StringUtils.isNotEmpty(builder.password)) {
                authorization = "Bearer " + builder.password;
            } else {
                authorization = null;
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDefaultCronExpr() {
        return null;
    }

    protected void configureConnection(URLConnection con) {
        if (authorization != null) {
            con.setRequestProperty("Authorization", authorization);
        }
        con.setRequestProperty("Accept", "application/taxii+json;version=2.1");
    }

    @Override
    public void init(AgentOperation op) {
        super.init(op);
        active.set(true);
    }

    @Override
    public void finish() {
        indicators = null;
    }

    @Override
    public void stop(AgentOperation op) {
        // Only clears the flag, so a page already being read completes and the stop takes effect
        // at the next page boundary.
        active.set(false);
    }

    public TaxiiCollection getCollection() {
        // Wraps the live list, not a copy, so it reflects the last readWatchList only until finish
        // sets it to null.
        return new TaxiiCollection(getName(), indicators);
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        indicators = new ArrayList<>();

        // The finally puts href back even when a page fails or the run is interrupted, since
        // paging leaves it on a next or added_after URL.
        try {
            readTaxii(out);
        } finally {
            // restore original
            this.href = originUrl;
        }
    }

    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        boolean more = false;
        String next = null;

        // Streams the envelope and keeps only more, next and the objects array. Members whose
        // value is null are consumed and ignored, and any other member is skipped.
        try (JsonReader reader = new JsonReader(getReader(connection))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                switch (field) {
                    case "more":
                        more = reader.nextBoolean();
                        break;
                    case "objects":
                        readObjects(reader);
                        break;
                    case "next":
                        next = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        }

        // Paging starts only after the reader is closed. A next token wins; without one, the
        // X-TAXII-Date-Added-Last header becomes added_after. If more is true but neither exists,
        // reading stops quietly.
        if (more) {
            if (active.get()) {
                String url = originUrl.toString();
                if (StringUtils.isNotEmpty(next)) {
                    // The token is form-encoded, so "a/b c" becomes "a%2Fb+c". It is joined with &
                    // when the original URL already has a query and with ? otherwise.
                    next = URLEncoder.encode(next, StandardCharsets.UTF_8);

                    if (originUrl.getQuery() != null) {
                        href = new URL(url + "&next=" + next);
                    } else {
                        href = new URL(url + "?next=" + next);
                    }
                    // The next page is read while this call is still on the stack, so long paging
                    // adds a frame per page.
                    readTaxii(out);
                } else {
                    String after = connection.getHeaderField("X-TAXII-Date-Added-Last");
                    if (StringUtils.isNotEmpty(after)) {
                        after = URLEncoder.encode(after, StandardCharsets.UTF_8);

                        if (originUrl.getQuery() != null) {
                            href = new URL(url + "&added_after=" + after);
                        } else {
                            href = new URL(url + "?added_after=" + after);
                        }
                        readTaxii(out);
                    }
                }
            } else {
                throw new AgentInterruptedException(name + ": TAXII agent interrupted");
            }
        }
    }

    private void readTaxii(Writer out) throws IOException {
        log.debug(name + ": reading " + href);
        super.readWatchList(out);
    }

    /**
     * Builds one Indicator per STIX object from type, value, pattern, pattern_type and
     * indicator_types. indicator_types are joined into the role, so
     * ["malicious-activity","anonymization"] gives "malicious-activity,anonymization", and an
     * empty array leaves the role unset.
     */
    private void readObjects(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            Indicator ind = new Indicator();
            String patternType = null;
            String pattern = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                switch (field) {
                    case "type":
                        ind.setType(IndicatorType.getType(reader.nextString()));
                        break;
                    case "value":
                        ind.setValue(reader.nextString());
                        break;
                    case "pattern":
                        pattern = reader.nextString();
                        break;
                    case "pattern_type":
                        patternType = reader.nextString();
                        break;
                    case "indicator_types":
                        List<String> indTypes = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            indTypes.add(reader.nextString());
                        }
                        reader.endArray();
                        if (!indTypes.isEmpty()) {
                            ind.setRole(String.join(",", indTypes));
                        }
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

            // Only "stix" patterns, in any letter case, go to StixPattern along with the shared
            // list. Other pattern types and parse failures are logged at debug, and the object's
            // own type and value still decide below.
            if (pattern != null) {
                if (!"stix".equalsIgnoreCase(patternType)) {
                    if (log.isDebugEnabled()) log.debug("Unsupported pattern type: " + patternType);
                } else try {
                    if (log.isTraceEnabled()) log.trace("Processing indicator pattern: " + pattern);
                    (new StixPattern(ind, indicators, resolveDomains, ipv6Support)).parse(pattern);

                } catch (Exception e) {
                    if (log.isDebugEnabled()) log.debug("Pattern \"" + pattern + "\"parse failed: " + e);
                }
            }

            // && binds tighter than ||, so the object is kept when it has a value and is IPv4, or
            // IPv6 with ipv6Support, or a domain with resolveDomains.
            if (StringUtils.isNotEmpty(ind.getValue()) &&
                    (ind.getType() == IndicatorType.IPV4 ||
                            ipv6Support && ind.getType() == IndicatorType.IPV6 ||
                            resolveDomains && ind.getType() == IndicatorType.DOMAIN)) {
                indicators.add(ind);
            }
        }
        reader.endArray();
    }

    public static TaxiiAgentBuilder builder() {
        return new TaxiiAgentBuilder();
    }

    @SuppressWarnings("unused")
    public static class TaxiiAgentBuilder {
        int agentId;
        int moduleId;
        int watchListId;
        String name;
        String serverUrl;
        String userName;
        String password;
        boolean resolveDomains;
        boolean ipv6Support;

        public TaxiiAgentBuilder agentId(int agentId) {
            this.agentId = agentId;
            return this;
        }

        public TaxiiAgentBuilder moduleId(int moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public TaxiiAgentBuilder watchListId(int watchListId) {
            this.watchListId = watchListId;
            return this;
        }

        public TaxiiAgentBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TaxiiAgentBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public TaxiiAgentBuilder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public TaxiiAgentBuilder password(String password) {
            this.password = password;
            return this;
        }

        public TaxiiAgentBuilder resolveDomains(boolean resolveDomains) {
            this.resolveDomains = resolveDomains;
            return this;
        }

        public TaxiiAgentBuilder ipv6Support(boolean ipv6Support) {
            this.ipv6Support = ipv6Support;
            return this;
        }

        /**
         * Only the server URL is checked here, and the name in the message may be null. The
         * credential rules are enforced by the constructor.
         */
        public TaxiiAgent build() {
            if (StringUtils.isEmpty(serverUrl)) {
                throw new IllegalArgumentException(name + ": TAXII server URL is a required field");
            }
            return new TaxiiAgent(this);
        }
    }
}
