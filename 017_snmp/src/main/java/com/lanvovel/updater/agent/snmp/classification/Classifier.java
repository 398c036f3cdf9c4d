/*
 * Groups the rules for one vendor, or for every vendor when vendor is null: primary rules, of
 * which DeviceClassifier applies the first match after sorting by priority, and supplemental rules
 * that can each add a group.
 */
package com.lanvovel.updater.agent.snmp.classification;

import java.util.ArrayList;
import java.util.List;

public class Classifier {

    private final String vendor;
    private final List<IClassificationRule> rules = new ArrayList<>();
    private final List<IClassificationRule> supplementalRules = new ArrayList<>();

    public Classifier(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * The live lists are returned, and the loader fills, clears and sorts them through these
     * getters.
     */
    public List<IClassificationRule> getRules() {
        return rules;
    }

    public List<IClassificationRule> getSupplementalRules() {
        return supplementalRules;
    }

    @Override
    public String toString() {
        return "Classifier{"
                + "vendor='" + vendor + '\''
                + ", rules=" + rules
                + ", supplementalRules=" + supplementalRules
                + '}';
    }
}
