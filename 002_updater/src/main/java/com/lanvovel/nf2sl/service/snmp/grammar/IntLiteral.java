/*
 * Integer constant leaf held as a long; visitors reach it through accept, and it prints in
 * decimal.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class IntLiteral implements IExpression {

    public final long value;

    public IntLiteral(long value) {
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
