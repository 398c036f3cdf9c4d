/*
 * Tests whether a regular expression occurs anywhere in the identifier's value, and a missing
 * value gives false. The pattern is compiled once in the constructor, so a bad regex fails there.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;
import java.util.regex.Pattern;

public class MatchesExpr extends TestExpr
	{

	private final Pattern p;

	public MatchesExpr(final String id, final String right)
		{
		super(id, right);
		p = Pattern.compile(this.right);
		}

	@Override
	public boolean eval(final Map<String, String> values)
		{
		final String val = values.get(identifier);
		return val != null && p.matcher(val).find();
		}

	@Override
	public String toString()
		{
		return identifier + " matches \"" + right + "\"";
		}
	}
