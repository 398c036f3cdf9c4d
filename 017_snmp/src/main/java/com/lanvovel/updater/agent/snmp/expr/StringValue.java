package com.lanvovel.updater.agent.snmp.expr;

/**
 * A missing value (null) is the empty string. As a number the text is parsed, as a Long when it
 * is an integer, otherwise as a Double; text that is no number throws NumberFormatException. As
 * a boolean it is true when not empty.
 */
public class StringValue implements IExprValue
	{

	private final String value;

	public StringValue(final String value)
		{
		this.value = value != null ? value : "";
		}

	@Override
	public long longValue()
		{
		return toNumber().longValue();
		}

	@Override
	public double doubleValue()
		{
		return toNumber().doubleValue();
		}

	@Override
	public Number toNumber()
		{
		final String s = value.trim();
		try
			{
			return Long.valueOf(s);
			}
		catch (NumberFormatException e)
			{
			return Double.valueOf(s);
			}
		}

	@Override
	public boolean boolValue()
		{
		return !value.isEmpty();
		}

	@Override
	public String stringValue()
		{
		return value;
		}
	}
