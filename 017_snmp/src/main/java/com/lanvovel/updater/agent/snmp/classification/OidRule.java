/*
 * Matches by handing a fixed OID list and its kind, scalar or branch, to a checker the caller
 * supplies; device variables are ignored.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.snmp4j.smi.OID;

public class OidRule extends AbstractClassificationRule {

    private final OidRuleType ruleType;
    private final List<OID> oids;

    public OidRule(int priority, String group, String type, OidRuleType ruleType, List<OID> oids) {
        super(priority, group, type);
        this.ruleType = ruleType;
        this.oids = oids;
    }

    @Override
    public boolean match(Map<String, IExprValue> vars, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        return oidChecker.test(oids, ruleType);
    }

    @Override
    public String toString() {
        return "OidRule{"
                + super.toString()
                + "ruleType=" + ruleType
                + ", oids=" + oids
                + '}';
    }
}
