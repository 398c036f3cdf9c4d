/*
 * Wraps a long as an expression value, true when not zero.
 */
package com.lanvovel.updater.agent.snmp.expr;

public class LongValue implements IExprValue
	{

	private final long value;

	public LongValue(final long value)
		{
		this.value = value;
		}

	@Override
	public long longValue()
		{
		return value;
		}

	@Override
	public double doubleValue()
		{
		// Widening to double rounds values above 2^53, so 2^53 + 1 becomes 2^53.
		return value;
		}

	@Override
	public Number toNumber()
		{
		return Long.valueOf(value);
		}

	@Override
	public boolean boolValue()
		{
		return value != 0;
		}

	@Override
	public String stringValue()
		{
		return Long.toString(value);
		}
	}
