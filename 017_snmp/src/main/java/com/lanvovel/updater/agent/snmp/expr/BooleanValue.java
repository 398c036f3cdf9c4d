/*
 * Wraps a boolean as an expression value; doubleValue and toNumber both go through longValue, so
 * they give 1.0 or 0.0 and a Long 1 or 0, while stringValue gives "true" or "false".
 */
package com.lanvovel.updater.agent.snmp.expr;

/**
 * True counts as the number 1 and false as 0.
 */
public class BooleanValue implements IExprValue
	{

	private final boolean value;

	public BooleanValue(final boolean value)
		{
		this.value = value;
		}

	@Override
	public long longValue()
		{
		return value ? 1 : 0;
		}

	@Override
	public double doubleValue()
		{
		return longValue();
		}

	@Override
	public Number toNumber()
		{
		return Long.valueOf(longValue());
		}

	@Override
	public boolean boolValue()
		{
		return value;
		}

	@Override
	public String stringValue()
		{
		return Boolean.toString(value);
		}
	}
