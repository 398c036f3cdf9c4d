/*
 * Base for the per-module agents that republish the CSV built by GeoCountryAgent, whose AGENT_ID
 * they report as their parent.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class GeoCountryChildAgent extends ParentAwareAgent {

    private static final Log log = LogFactory.getLog(GeoCountryChildAgent.class);

    @Override
    public Integer getParentId() {
        return GeoCountryAgent.AGENT_ID;
    }

    /**
     * Copies the whole CSV from GeoContext into out. It throws WatchListException when the text is
     * null or empty, such as before the parent's setCsv or after its finish.
     */
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);

        String csv = GeoContext.getGeoCountryCsv();
        if (StringUtils.isEmpty(csv)) {
            throw new WatchListException("Empty Geo Country");
        }
        out.write(csv);
        log.debug(getId() + ": output size: " + csv.length());
    }
}
