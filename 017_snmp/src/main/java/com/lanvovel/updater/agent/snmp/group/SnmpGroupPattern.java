package com.lanvovel.updater.agent.snmp.group;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the condition of a classification rule, e.g.
 * {@code pen = 9 and not sysDescr matches "IOS-XE"}:
 * <pre>
 * or    := and (OR and)*                  OR  is "or" or "||"
 * and   := unary (AND unary)*             AND is "and" or "&&"
 * unary := NOT unary | "(" or ")"         NOT is "not" or "!"
 *        | IDENTIFIER ("=" | "!=" | "&lt;&gt;" | "matches") (STRING_LITERAL | DECIMAL_LITERAL)
 * </pre>
 * Keywords are case-insensitive, a string literal is in double quotes and a "matches" value is a
 * regular expression found anywhere in the property.
 */
public final class SnmpGroupPattern implements SnmpGroupPatternConstants
	{

	private record Token(int kind, String image, int column)
		{
		}

	private List<Token> tokens;
	private int next;
	private String text;

	private SnmpGroupPattern()
		{
		}

	public static SnmpGroupPattern create()
		{
		return new SnmpGroupPattern();
		}

	public Expr parse(final String expression) throws ParseException
		{
		text = expression;
		tokens = tokenize(expression);
		next = 0;
		final Expr e = or();
		expect(EOF);
		return e;
		}

	private static List<Token> tokenize(final String s) throws ParseException
		{
		final List<Token> res = new ArrayList<>();
		int i = 0;
		while (i < s.length())
			{
			final char c = s.charAt(i);
			final int start = i;
			int kind;
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
				{
				i++;
				continue;
				}
			if (c == '(' || c == ')' || c == '=')
				{
				kind = c == '(' ? LPAREN : c == ')' ? RPAREN : EQ;
				i++;
				}
			else if (s.startsWith("!=", i) || s.startsWith("<>", i))
				{
				kind = NEQ;
				i += 2;
				}
			else if (s.startsWith("&&", i) || s.startsWith("||", i))
				{
				kind = c == '&' ? AND : OR;
				i += 2;
				}
			else if (c == '!')
				{
				kind = NOT;
				i++;
				}
			else if (c == '"')
				{
				final int end = s.indexOf('"', i + 1);
				// A quote without its closing quote stays a lone QUOTE token, which no rule accepts.
				kind = end < 0 ? QUOTE : STRING_LITERAL;
				i = end < 0 ? i + 1 : end + 1;
				}
			else if (Character.isDigit(c))
				{
				kind = DECIMAL_LITERAL;
				while (i < s.length() && Character.isDigit(s.charAt(i)))
					{
					i++;
					}
				}
			else if (Character.isLetter(c) || c == '_')
				{
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
					{
					i++;
					}
				kind = switch (s.substring(start, i).toLowerCase(Locale.ROOT))
					{
					case "and" -> AND;
					case "or" -> OR;
					case "not" -> NOT;
					case "matches" -> MATCHES;
					default -> IDENTIFIER;
					};
				}
			else
				{
				throw new ParseException("Lexical error at column " + (start + 1) + ": unexpected '" + c + "' in: "
					+ s, start);
				}
			res.add(new Token(kind, s.substring(start, i), start + 1));
			}
		res.add(new Token(EOF, "", s.length() + 1));
		return res;
		}

	private Token peek()
		{
		return tokens.get(next);
		}

	private Token expect(final int kind) throws ParseException
		{
		final Token t = peek();
		if (t.kind != kind)
			{
			throw new ParseException("Encountered " + tokenImage[t.kind] + (t.kind == EOF ? "" : " \"" + t.image + "\"")
				+ " at column " + t.column + ", expected " + tokenImage[kind] + " in: " + text, t.column - 1);
			}
		next++;
		return t;
		}

	private Expr or() throws ParseException
		{
		Expr e = and();
		while (peek().kind == OR)
			{
			next++;
			e = new OrExpr(e, and());
			}
		return e;
		}

	private Expr and() throws ParseException
		{
		Expr e = unary();
		while (peek().kind == AND)
			{
			next++;
			e = new AndExpr(e, unary());
			}
		return e;
		}

	private Expr unary() throws ParseException
		{
		switch (peek().kind)
			{
			case NOT:
				next++;
				return new NotExpr(unary());
			case LPAREN:
				next++;
				final Expr e = or();
				expect(RPAREN);
				return e;
			default:
				final String id = expect(IDENTIFIER).image;
				final int op = peek().kind;
				if (op != EQ && op != NEQ && op != MATCHES)
					{
					expect(EQ);
					}
				next++;
				final String value = (peek().kind == DECIMAL_LITERAL ? expect(DECIMAL_LITERAL) : expect(STRING_LITERAL))
					.image;
				return op == EQ ? new EqExpr(id, value) : op == NEQ ? new NotEqExpr(id, value) : new MatchesExpr(id, value);
			}
		}
	}
