/*
 * One classification test: it takes device variables and an OID checker, returns a match, and
 * carries group, type and sort priority.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.snmp4j.smi.OID;

public interface IClassificationRule {

    int getPriority();

    String getGroup();

    String getType();

    boolean match(Map<String, IExprValue> vars, BiPredicate<List<OID>, OidRuleType> oidChecker);
}
