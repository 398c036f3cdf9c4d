package com.lanvovel.updater.agent.snmp.expr;

/**
 * The possible value of a running expression const or a value.
 */
public enum ExprValueType
	{
	/**
	 * Each constant names one value kind, and reordering them shifts their ordinals.
	 */
	LONG,
	DOUBLE,
	BOOLEAN,
	STRING;
	}
