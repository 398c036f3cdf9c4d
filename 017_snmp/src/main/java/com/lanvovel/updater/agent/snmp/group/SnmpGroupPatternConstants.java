package com.lanvovel.updater.agent.snmp.group;

/**
 * Token literal values and constants.
 */
public interface SnmpGroupPatternConstants
	{

	/** End of File. */
	int EOF = 0;
	/** RegularExpression Id. */
	int AND = 5;
	/** RegularExpression Id. */
	int OR = 6;
	/** RegularExpression Id. */
	int NOT = 7;
	/** RegularExpression Id. */
	int MATCHES = 8;
	/** RegularExpression Id. */
	int EQ = 9;
	/** RegularExpression Id. */
	int NEQ = 10;
	/** RegularExpression Id. */
	int LPAREN = 11;
	/** RegularExpression Id. */
	int RPAREN = 12;
	/** RegularExpression Id. */
	int DECIMAL_LITERAL = 13;
	/** RegularExpression Id. */
	int STRING_LITERAL = 14;
	/** RegularExpression Id. */
	int QUOTE = 15;
	/** RegularExpression Id. */
	int IDENTIFIER = 16;

	/** Lexical state. */
	int DEFAULT = 0;

	/** Literal token values. */
	String[] tokenImage =
		{
			"<EOF>",
			"\" \"",
			"\"\\t\"",
			"\"\\n\"",
			"\"\\r\"",
			"<AND>",
			"<OR>",
			"<NOT>",
			"\"matches\"",
			"\"=\"",
			"<NEQ>",
			"\"(\"",
			"\")\"",
			"<DECIMAL_LITERAL>",
			"<STRING_LITERAL>",
			"\"\\\"\"",
			"<IDENTIFIER>",
		};
	}
