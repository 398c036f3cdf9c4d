/*
 * Base for agents that republish the Geo City CSV under their own module and watch list instead of
 * downloading anything. readWatchList copies the text GeoContext holds, so it works only after
 * GeoCityAgent has stored its CSV through setCsv and before finish clears it; null or empty text
 * raises WatchListException.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class GeoCityChildAgent extends ParentAwareAgent {

    private static final Log log = LogFactory.getLog(GeoCityChildAgent.class);

    public Integer getParentId() {
        return GeoCityAgent.AGENT_ID;
    }

    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);
        String csv = GeoContext.getGeoCityCsv();
        if (StringUtils.isEmpty(csv)) {
            throw new WatchListException("Empty Geo City");
        }
        out.write(csv);
        log.debug(getId() + ": output size: " + csv.length());
    }
}
