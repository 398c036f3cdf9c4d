/*
 * Tree node for the six comparison operators, which the grammar splits over two adjacent
 * precedence levels (== != looser than < <= > >=). accept dispatches to the visitor, and toString
 * parenthesizes each comparison so printed output shows its grouping.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * Numeric comparisons.
 */
public class TestOp implements IExpression {

    public enum Operator {
        EQUALS("=="), NOT_EQUALS("!="), GREATER(">"), GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<=");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }
    }

    public final Operator operator;
    public final IExpression left;
    public final IExpression right;

    public TestOp(Operator operator, IExpression left, IExpression right) {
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
