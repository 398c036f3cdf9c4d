/*
 * Holds when the identifier's value equals the unquoted right text exactly; a missing key yields
 * false.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class EqExpr extends TestExpr
	{

	public EqExpr(final String id, final String right)
		{
		super(id, right);
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		return right.equals(values.get(identifier));
		}

	@Override
	public String toString()
		{
		return identifier + "=\"" + right + "\"";
		}
	}
