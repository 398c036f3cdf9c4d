/*
 * Inverts the result of one wrapped condition over the same values map; toString encloses it in !(
 * ).
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class NotExpr implements Expr
	{
	private final Expr expr;

	public NotExpr(final Expr expr)
		{
		this.expr = expr;
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		return !expr.eval(values);
		}

	@Override
	public String toString()
		{
		return "!(" + expr + ")";
		}
	}
