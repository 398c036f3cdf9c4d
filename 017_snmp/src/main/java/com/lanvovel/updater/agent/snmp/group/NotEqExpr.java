/*
 * Negates equality with the unquoted right text; a missing key counts as different, so it yields
 * true.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class NotEqExpr extends TestExpr
	{

	public NotEqExpr(final String id, final String right)
		{
		super(id, right);
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		return !right.equals(values.get(identifier));
		}

	@Override
	public String toString()
		{
		return identifier + "!=\"" + right + "\"";
		}
	}
