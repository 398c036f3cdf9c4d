/*
 * Leaf holding a bare name; toString uses String.valueOf, so a null name prints as null.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class NameLiteral implements IExpression {

    public final String name;

    public NameLiteral(String name) {
        this.name = name;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
