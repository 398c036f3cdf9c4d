/*
 * One evaluated result, readable as long, double, Number, boolean or string.
 */
package com.lanvovel.updater.agent.snmp.expr;

public interface IExprValue
	{
	long longValue();
	double doubleValue();
	Number toNumber();
	boolean boolValue();
	String stringValue();
	}
