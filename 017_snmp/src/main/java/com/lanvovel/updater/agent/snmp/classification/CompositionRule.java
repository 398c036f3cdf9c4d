/*
 * Combines nested rules with a logical AND, so a device matches only when every nested rule
 * matches, each given the same variables and OID checker.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.snmp4j.smi.OID;

public class CompositionRule extends AbstractClassificationRule {

    private final List<IClassificationRule> rules;

    public CompositionRule(int priority, String group, String type, List<IClassificationRule> rules) {
        super(priority, group, type);
        this.rules = rules;
    }

    List<IClassificationRule> getRules() {
        return rules;
    }

    @Override
    public boolean match(Map<String, IExprValue> vars, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        // Nested rules run in list order and the first failure ends the loop; an exception from a
        // nested rule leaves this call. An empty list matches, though the loader discards empty
        // compositions.
        for (IClassificationRule r : rules) {
            if (!r.match(vars, oidChecker)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "CompositionRule{"
                + super.toString()
                + "rules=" + rules
                + '}';
    }
}
