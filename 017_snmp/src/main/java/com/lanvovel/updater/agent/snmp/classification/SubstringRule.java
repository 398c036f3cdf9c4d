/*
 * Matches when the string value of one named device variable contains any of the configured
 * substrings, with case ignored when ignoreCase is set.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.Strings;
import org.snmp4j.smi.OID;

public class SubstringRule extends AbstractClassificationRule {

    private final String varName;
    private final boolean ignoreCase;
    private final List<String> substrings;

    public SubstringRule(int priority, String group, String type, String varName, boolean ignoreCase,
            List<String> substrings) {
        super(priority, group, type);
        this.varName = varName;
        this.ignoreCase = ignoreCase;
        this.substrings = substrings;
    }

    @Override
    public boolean match(Map<String, IExprValue> vars, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        IExprValue value = vars.get(varName);
        if (value == null) {
            return false;
        }
        String sysDescr = value.stringValue();
        if (sysDescr.isEmpty()) {
            return false;
        }
        // Substrings are tried in list order and the first hit ends the search. E.g. the value
        // "Linux router" with the substring "ROUTER" matches only when ignoreCase is true.
        Strings util = ignoreCase ? Strings.CI : Strings.CS;
        for (String substr : substrings) {
            if (util.contains(sysDescr, substr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "SubstringRule{"
                + super.toString()
                + "varName='" + varName + '\''
                + ", ignoreCase=" + ignoreCase
                + ", substrings=" + substrings
                + '}';
    }
}
