/*
 * Parse-tree node that joins two subexpressions with one operator. Visitors dispatch on it through
 * accept, and toString rebuilds the expression as fully parenthesised infix.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * Arithmetic and bitwise operators.
 */
public class BinaryOp implements IExpression {

    public enum Operator {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/"),
        BITWISE_OR("|"), BITWISE_AND("&"), BITWISE_XOR("^");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * True for OR, AND and XOR; the four arithmetic operators return false.
         */
        public boolean isBitwise() {
            return this == BITWISE_OR || this == BITWISE_AND || this == BITWISE_XOR;
        }
    }

    public final Operator operator;
    public final IExpression left;
    public final IExpression right;

    public BinaryOp(Operator operator, IExpression left, IExpression right) {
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
        // e.g. ADD over 1 and 2 prints (1 + 2); nested nodes keep each level in its own
        // parentheses.
        return "(" + left + " " + operator.symbol + " " + right + ")";
    }
}
