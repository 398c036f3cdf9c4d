package com.lanvovel.nf2sl.service.snmp.grammar;

/**
 * A node of a parsed SNMP classification rule.
 */
public interface IExpression {

    <T> T accept(IAstVisitor<T> visitor);
}
