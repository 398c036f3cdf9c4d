/*
 * Wraps a double as an expression value, true when not zero.
 */
package com.lanvovel.updater.agent.snmp.expr;

public class DoubleValue implements IExprValue
	{

	private final double value;

	public DoubleValue(final double value)
		{
		this.value = value;
		}

	@Override
	public long longValue()
		{
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0.
		return (long) value;
		}

	@Override
	public double doubleValue()
		{
		return value;
		}

	@Override
	public Number toNumber()
		{
		return Double.valueOf(value);
		}

	@Override
	public boolean boolValue()
		{
		return value != 0;
		}

	@Override
	public String stringValue()
		{
		return Double.toString(value);
		}
	}
