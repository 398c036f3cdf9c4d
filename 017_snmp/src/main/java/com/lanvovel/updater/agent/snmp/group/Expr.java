/*
 * Condition evaluated against a map of named string values, yielding true or false.
 */
package com.lanvovel.updater.agent.snmp.group;

import java.util.Map;

public interface Expr
	{

	boolean eval(Map<String, String> values);
	}
