/*
 * Pairs a condition with a group name, a type and a skip flag. match only evaluates the condition
 * against the supplied values; the other fields are stored and returned unchanged.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public class GroupMatcher
	{

	private final boolean skip;
	private final Expr expr;
	private final String group;
	private final String type;

	public GroupMatcher(final boolean skip, final Expr expr, final String group, final String type)
		{
		this.skip = skip;
		this.expr = expr;
		this.group = group;
		this.type = type;
		}

	public boolean isSkip()
		{
		return skip;
		}

	public String getGroup()
		{
		return group;
		}

	public String getType()
		{
		return type;
		}

	public boolean match(final Map<String, String> values)
		{
		return expr.eval(values);
		}

	@Override
	public String toString()
		{
		return "r{"
			+ "skip=" + skip
			+ ", expr=\"" + expr + "\""
			+ ", group=\"" + group + "\""
			+ ", type=\"" + type + "\""
			+ "}";
		}
	}
