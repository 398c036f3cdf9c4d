/*
 * Base for tests that compare one named value with text, normalizing both at construction.
 */
package com.lanvovel.updater.agent.snmp.group;

public abstract class TestExpr implements Expr
	{

	protected final String identifier;
	protected final String right;

	TestExpr(final String id, final String right)
		{
		// Lookups in eval use this lowercased name.
		this.identifier = id.toLowerCase();
		// Text that begins with a double quote and is at least two characters long loses its first
		// and last characters, so a quoted "up" becomes up.
		this.right = right.length() >= 2 && right.charAt(0) == '"' ? right.substring(1, right.length() - 1)
			: right;
		}
	}
