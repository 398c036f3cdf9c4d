/*
 * Matches a device when a parsed grammar expression, evaluated over the device's variables, gives
 * true; the OID checker is not consulted.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.lanvovel.nf2sl.service.snmp.grammar.IExpression;
import com.lanvovel.updater.agent.snmp.expr.ExprEvaluator;
import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.snmp4j.smi.OID;

public class ExpressionRule extends AbstractClassificationRule {

    private final IExpression expr;

    public ExpressionRule(int priority, String group, String type, IExpression expr) {
        super(priority, group, type);
        this.expr = expr;
    }

    IExpression getExpr() {
        return expr;
    }

    @Override
    public boolean match(Map<String, IExprValue> vars, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        // A new evaluator is built on each call from the given variables; an exception during
        // evaluation leaves this method, and DeviceClassifier then logs the rule and treats it as
        // unmatched.
        var eval = new ExprEvaluator(vars);
        IExprValue res = expr.accept(eval);
        return res.boolValue();
    }

    @Override

    public String toString() {
        return "ExpressionRule{"
                + super.toString()
                + "expr=" + expr
                + '}';
    }
}
