/*
 * Tree node for target.function(argument), built by the parser's dot loop from one of five string
 * tests. accept hands the node to the visitor's overload for this type, and toString writes the
 * call back in source form using each function's functionName text.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * {@code target.function(argument)}, e.g. {@code sysDescr.contains("IOS")}.
 */
public class StringFunctionCall implements IExpression {

    public enum Function {
        EQUALS("equals"), CONTAINS("contains"), STARTS_WITH("startsWith"), ENDS_WITH("endsWith"),
        MATCHES("matches");

        private final String functionName;

        Function(String functionName) {
            this.functionName = functionName;
        }
    }

    public final Function function;
    public final IExpression targetString;
    public final IExpression argument;

    public StringFunctionCall(Function function, IExpression targetString, IExpression argument) {
        this.function = function;
        this.targetString = targetString;
        this.argument = argument;
    }

    @Override
    public <T> T accept(IAstVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return targetString + "." + function.functionName + "(" + argument + ")";
    }
}
