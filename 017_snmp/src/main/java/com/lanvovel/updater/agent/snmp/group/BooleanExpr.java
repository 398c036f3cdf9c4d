/*
 * Constant condition: eval returns the fixed value and ignores the values map, and toString prints
 * true or false.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class BooleanExpr implements Expr
	{

	private final boolean value;

	public BooleanExpr(final boolean value)
		{
		this.value = value;
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		return value;
		}

	@Override
	public String toString()
		{
		return Boolean.toString(value);
		}
	}
