/*
 * Base for provider child agents that download cloud IP range lists from a URL and put them into
 * the shared static IpRangesContext. A subclass parses its download into IPv4 and IPv6 lists and
 * hands them to saveRanges, which merges ranges per service before adding them.
 */
package com.lanvovel.updater.agent;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvovel.updater.agent.range.Range4;
import com.lanvovel.updater.agent.range.Range6;

import java.net.URL;
import java.util.List;

/**
 * Base agent that allows to download IP ranges from URL and to parse them
 */
abstract class AbstractIpRangesUrlAgent extends UrlAgent {

    public AbstractIpRangesUrlAgent(int agentId, String href) {
        super(agentId, 0, 0, href);
    }

    /**
     * Lets CloudIpRangesAgent point an existing child at a new URL without recreating it.
     */
    public void setUrl(URL url) {
        this.href = url;
    }

    @Override
    public String getDefaultCronExpr() {
        return null;    // No schedule because it is child agent
    }


    protected void saveRanges(List<Range4> ranges4, List<Range6> ranges6, String mainService) {
        List<Range4> merged4 = IpRangesContext.mergeSameRanges(ranges4, mainService);
        List<Range6> merged6 = IpRangesContext.mergeSameIpv6Ranges(ranges6, mainService);

        log.info(String.format("Get IP ranges ipv4=%d ipv6=%d mergedIPv4=%d mergedIPv6=%d", ranges4.size(), ranges6.size(),
            merged4.size(), merged6.size()));

        IpRangesContext.addRanges(merged4, merged6);
    }

    /**
     * Returns null when the property is absent, so callers must handle optional fields.
     */
    protected static String getString(JsonObject obj, String propName) {
        JsonPrimitive p = obj.getAsJsonPrimitive(propName);
        return p != null ? p.getAsString() : null;
    }
}
