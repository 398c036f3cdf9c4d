/*
 * Pulls subscribed pulses page by page from an OTX JSON API, sending the API key as a header, and
 * keeps in pulses each pulse that has at least one accepted indicator. readWatchList(Writer)
 * resets pulses and calls readOtx, which retries server errors with growing waits and skips a page
 * that keeps failing. Each page is streamed by readWatchList(URLConnection, Writer), whose "next"
 * link re-enters readOtx. href moves forward across pages and is restored to otxUrl at the end.
 * init must set active first, because a cleared flag stops retries, parsing and the whole run.
 */
package com.lanvovel.updater.agent.otx;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.UrlAgent;
import com.lanvovel.updater.agent.WatchListHttpException;
import com.lanvovel.updater.agent.stix.Indicator;
import com.lanvovel.updater.agent.stix.IndicatorType;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An Agent reads Malware IP list from AlienVault OTX.
 *
 */
public class OtxAgent extends UrlAgent {

    private static final Log log = LogFactory.getLog(OtxAgent.class);

    private static final int READ_TIMEOUT = 300000; // 5 minutes in millisecond

    private final String name;
    private final URL otxUrl;
    private final String otxKey;
    private final boolean resolveDomains;
    private final boolean ipv6Support;
    private List<Pulse> pulses;
    /**
     * Shared by the reading thread and stop(); its monitor is also the lock the retry wait sleeps
     * on, which lets stop cut a wait short.
     */
    private final AtomicBoolean active = new AtomicBoolean();

    public OtxAgent(int agentId, int moduleId, int watchListId, String name, String otxUrl, String otxKey,
                    int limit, boolean resolveDomains, boolean ipv6Support) {
        super(agentId, moduleId, watchListId, buildSubscribedUrl(otxUrl, limit));
        this.name = name;
        this.otxKey = otxKey;
        // Captures href right after the superclass constructor as the first-page URL, since paging
        // and skipping replace href and readWatchList restores it afterwards.
        this.otxUrl = href;
        this.resolveDomains = resolveDomains;
        this.ipv6Support = ipv6Support;
    }

    private static String buildSubscribedUrl(String url, int limit) {
        if(url.startsWith("http")) {
            return url + "/api/v1/pulses/subscribed?limit=" + limit;
        }
        return url;
    }

    public String getName() {
        return name;
    }

    public String getDefaultCronExpr() {
        return null;
    }

    public List<Pulse> getPulses() {
        return pulses;
    }

    protected void configureConnection(URLConnection con) {
        con.setReadTimeout(READ_TIMEOUT);
        con.setRequestProperty("X-OTX-API-KEY", otxKey);
    }

    @Override
    public void init(AgentOperation op) {
        super.init(op);
        active.set(true);
    }

    @Override
    public void finish() {
        // After finish, getPulses returns null until the next read.
        pulses = null;
    }

    @Override
    public void stop(AgentOperation op) {
        // Clearing the flag and notifying under the monitor that the retry wait uses wakes a
        // waiting readOtx at once, after which it leaves its loop.
        synchronized (active) {
            active.set(false);
            active.notifyAll();
        }
    }

    private void readOtx(Writer out) throws IOException {
        log.debug(name + ": reading " + href);
        WatchListHttpException exc = null;
        // The wait doubles from 30 s while it stays below READ_TIMEOUT, giving waits of 30, 60,
        // 120 and 240 s. The next value, 480 s, ends the loop, so one page gets at most four
        // attempts.
        long sleep = 30000;
        while(active.get() && sleep < READ_TIMEOUT) {
            try {
                super.readWatchList(out);
                return;
            } catch (WatchListHttpException e) {
                // Only 5xx responses are retried; any other HTTP error, and any other IOException,
                // ends the whole read.
                if(e.getHttpResponseCode() < 500) {
                    throw e;
                }
                log.warn(name + ". OTX page read failed. " + e.getMessage());
                synchronized (active) {
                    // Checking active under the lock avoids starting a wait after stop has already
                    // notified, since such a wait would sleep its full interval.
                    if(active.get()) {
                        try {
                            log.debug(name + ". OTX next attempt in " + sleep + " ms");
                            active.wait(sleep);
                        } catch (InterruptedException ex) {
                            log.info(name + ". OTX interrupted: " + href);
                            Thread.currentThread().interrupt();
                            throw new AgentInterruptedException(name + ". OTX agent interrupted");
                        }
                        exc = e;
                    } else {
                        break;
                    }
                }
                sleep *= 2;
            }
        }
        // When retries run out while the agent is still active, the failing page is logged with
        // its last error and skipped, and reading continues from the next page number.
        if(active.get()) {
            int p = skipPage();
            logService.warn(504, String.format("%s. OTX: %s. Skip page %d", name, exc, p));
            readOtx(out);
        } else {
            throw new AgentInterruptedException(name + ". OTX agent interrupted");
        }
    }

    /**
     * Raises the page query value by one and returns the skipped number, so "...&page=3" becomes
     * "...&page=4" and 3 is returned. With no page value, the current page counts as 1 and
     * "&page=2" is appended, which relies on the URL already having a query part.
     */
    private int skipPage() throws MalformedURLException {
        String url = href.toString();
        String page = StringUtils.substringAfter(url, "page=");
        if(StringUtils.isNotEmpty(page)) {
            page = StringUtils.substringBefore(page, "&");
            int p = Integer.parseInt(page);
            href = new URL(url.replace("page=" + page, "page=" + (p + 1)));
            return p;
        } else {
            href = new URL(url + "&page=2");
            return 1;
        }
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        pulses = new ArrayList<>();
        try {
            readOtx(out);
        } finally {
            href = otxUrl;
        }
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        String next = null;
        try (JsonReader reader = new JsonReader(getReader(connection))) {
            reader.beginObject();
            while(reader.hasNext()) {
                String name = reader.nextName();
                // Null values are consumed and ignored, so a null "next" or "results" is never
                // read as a string or an array.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                if ("results".equals(name)) {
                    readPulses(reader);
                } else if("next".equals(name)) {
                    next = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        log.info(name + ": read " + pulses.size() + " pulses");
        // The reader is closed before the next page is requested, so only one page stream is open
        // at a time; each chained page still adds stack frames.
        if(StringUtils.isNotEmpty(next)) {
            // read next page, if any
            href = new URL(next);
            readOtx(out);
        }
    }

    private void readPulses(JsonReader reader) throws IOException {
        reader.beginArray();
        while(reader.hasNext()) {
            Pulse p = readPulse(reader);
            if(CollectionUtils.isNotEmpty(p.getIndicators())) {
                // Pulses that lack an id are labeled with the API host, so every kept pulse has an
                // id.
                if(StringUtils.isEmpty(p.getId())) {
                    p.setId(otxUrl.getHost());
                }
                pulses.add(p);
            }
        }
        reader.endArray();
    }

    private Pulse readPulse(JsonReader reader) throws IOException {
        // Checked before every pulse, so stop aborts a long page in the middle of parsing.
        if(!active.get()) {
            throw new AgentInterruptedException(name + ". OTX parse canceled, due to agent is stopped");
        }
        reader.beginObject();
        Pulse p = new Pulse();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            switch (name) {
                case "id":
                    p.setId(reader.nextString());
                    break;
                case "name":
                    p.setName(reader.nextString());
                    break;
                case "indicators":
                    p.setIndicators(readIndicators(reader));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        if(log.isDebugEnabled()) {
            log.debug(name + ": read pulse " + p.getId() + " name=\"" + p.getName() + "\" indicators=" +
                (p.getIndicators() != null ? p.getIndicators().size() : 0));
        }
        return p;
    }

    private List<Indicator> readIndicators(JsonReader reader) throws IOException {
        reader.beginArray();
        List<Indicator> indicators = new ArrayList<>();
        while(reader.hasNext()) {
            Indicator ind = readIndicator(reader);
            // && binds tighter than ||, so IPv4 values are always kept, IPv6 values only with
            // ipv6Support, and domains only with resolveDomains; empty values and other types are
            // dropped.
            if(StringUtils.isNotEmpty(ind.getValue()) && (
                    ind.getType() == IndicatorType.IPV4 ||
                    ipv6Support && ind.getType() == IndicatorType.IPV6 ||
                    resolveDomains && ind.getType() == IndicatorType.DOMAIN)) {
                indicators.add(ind);
            }
        }
        reader.endArray();
        return indicators;
    }

    private Indicator readIndicator(JsonReader reader) throws IOException {
        reader.beginObject();
        Indicator ind = new Indicator();
        while(reader.hasNext()) {
            String name = reader.nextName();
            if(reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            switch (name) {
                case "indicator":
                    ind.setValue(reader.nextString());
                    break;
                case "type":
                    ind.setType(IndicatorType.getType(reader.nextString()));
                    break;
                case "role":
                    ind.setRole(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return ind;
    }
}
