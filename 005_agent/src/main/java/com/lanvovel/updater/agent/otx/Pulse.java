package com.lanvovel.updater.agent.otx;

import com.lanvovel.updater.agent.stix.Indicator;
import com.lanvovel.updater.agent.taxii.TaxiiCollection;

import java.util.List;

/**
 * An OTX pulse: a named collection of indicators, identified by its id.
 */
public class Pulse extends TaxiiCollection {

    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndicators(List<Indicator> indicators) {
        this.indicators = indicators;
    }
}
