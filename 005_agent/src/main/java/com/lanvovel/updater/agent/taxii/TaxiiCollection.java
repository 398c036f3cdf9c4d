package com.lanvovel.updater.agent.taxii;

import com.lanvovel.updater.agent.stix.Indicator;

import java.util.List;

/**
 * The indicators read from one source; its id is the feed name the watch-list rows carry.
 */
public class TaxiiCollection {

    protected String id;

    protected List<Indicator> indicators;

    public TaxiiCollection() {
    }

    public TaxiiCollection(String id, List<Indicator> indicators) {
        this.id = id;
        this.indicators = indicators;
    }

    public String getId() {
        return id;
    }

    public List<Indicator> getIndicators() {
        return indicators;
    }
}
