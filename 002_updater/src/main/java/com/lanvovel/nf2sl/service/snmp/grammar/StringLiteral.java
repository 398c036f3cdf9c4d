/*
 * Tree node for a quoted string whose escapes the tokenizer has already resolved; toString wraps
 * the value in quotes again.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class StringLiteral implements IExpression {

    public final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
