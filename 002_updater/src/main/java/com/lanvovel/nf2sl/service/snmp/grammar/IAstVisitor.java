package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * One visit per node kind of a parsed rule.
 */
public interface IAstVisitor<T> {

    T visit(IntLiteral node);

    T visit(DoubleLiteral node);

    T visit(StringLiteral node);

    T visit(NameLiteral node);

    T visit(UnaryOp node);

    T visit(BinaryOp node);

    T visit(LogicalOp node);

    T visit(TestOp node);

    T visit(StringFunctionCall node);
}
