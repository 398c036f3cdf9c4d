/*
 * Base for two-operand conditions, holding the left and right subexpressions for subclasses.
 */
package com.lanvovel.updater.agent.snmp.group;

public abstract class BinaryExpr implements Expr
	{

	protected final Expr left;
	protected final Expr right;

	BinaryExpr(final Expr left, final Expr right)
		{
		this.left = left;
		this.right = right;
		}
	}
