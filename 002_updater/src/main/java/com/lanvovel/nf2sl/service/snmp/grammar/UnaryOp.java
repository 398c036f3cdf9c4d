/*
 * Tree node for prefix !, - and ~ over one operand; the parser nests them right to left, so "!-x"
 * is NOT of the NEGATION of x. toString writes the symbol straight before the operand, without
 * parentheses.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class UnaryOp implements IExpression {

    public enum Operator {
        NOT("!"), NEGATION("-"), BITWISE_INVERSION("~");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }
    }

    public final Operator operator;
    public final IExpression operand;

    public UnaryOp(Operator operator, IExpression operand) {
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return operator.symbol + operand;
    }
}
