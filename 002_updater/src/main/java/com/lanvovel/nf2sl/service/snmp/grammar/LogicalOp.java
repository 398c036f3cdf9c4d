/*
 * Parse-tree node that joins two conditions with && or ||; accept hands it to the matching visitor
 * method, so evaluation and short-circuiting are up to the visitor. toString prints parenthesised
 * infix such as (a && b).
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

public class LogicalOp implements IExpression {

    public enum Operator {
        AND("&&"), OR("||");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }
    }

    public final Operator operator;
    public final IExpression left;
    public final IExpression right;

    public LogicalOp(Operator operator, IExpression left, IExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator.symbol + " " + right + ")";
    }
}
