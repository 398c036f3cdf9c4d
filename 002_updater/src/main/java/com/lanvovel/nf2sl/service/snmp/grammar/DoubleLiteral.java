/*
 * Floating-point constant leaf of a parsed rule; it prints through String.valueOf, e.g. 2.0 for
 * two.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class DoubleLiteral implements IExpression {

    public final double value;

    public DoubleLiteral(double value) {
        this.value = value;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
