/*
 * Disjunction node of a group condition: right is evaluated only when left is false, and both use
 * the same property map.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class OrExpr extends BinaryExpr
	{

	OrExpr(final Expr left, final Expr right)
		{
		super(left, right);
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		return left.eval(values) || right.eval(values);
		}

	@Override
	public String toString()
		{
		return "(" + left + " or " + right + ")";
		}
	}
