/*
 * Evaluates a parsed expression tree by visiting each node, resolving names from the variable map
 * given at construction and returning IExprValue results. Literals and names are leaf cases.
 * Unary, arithmetic, comparison and logical nodes first evaluate their operands recursively
 * through accept(this), then combine the results. Arithmetic and comparisons use integer math only
 * when both operands come back as Long, and string functions work on the operands' string form.
 */
package com.lanvovel.updater.agent.snmp.expr;

import com.lanvovel.nf2sl.service.snmp.grammar.BinaryOp;
import com.lanvovel.nf2sl.service.snmp.grammar.DoubleLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.IAstVisitor;
import com.lanvovel.nf2sl.service.snmp.grammar.IExpression;
import com.lanvovel.nf2sl.service.snmp.grammar.IntLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.LogicalOp;
import com.lanvovel.nf2sl.service.snmp.grammar.NameLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.StringFunctionCall;
import com.lanvovel.nf2sl.service.snmp.grammar.StringLiteral;
import com.lanvovel.nf2sl.service.snmp.grammar.TestOp;
import com.lanvovel.nf2sl.service.snmp.grammar.UnaryOp;

import java.util.Map;
import java.util.regex.Pattern;

public class ExprEvaluator implements IAstVisitor<IExprValue>
	{

	/**
	 * Only read here, never modified, so one evaluator can evaluate many trees over the same
	 * variables.
	 */
	private final Map<String, IExprValue> vars;

	public ExprEvaluator(final Map<String, IExprValue> vars)
		{
		this.vars = vars;
		}

	@Override
	public IExprValue visit(final IntLiteral node)
		{
		return new LongValue(node.value);
		}

	@Override
	public IExprValue visit(final DoubleLiteral node)
		{
		return new DoubleValue(node.value);
		}

	@Override
	public IExprValue visit(final StringLiteral node)
		{
		return new StringValue(node.value);
		}

	@Override
	public IExprValue visit(final NameLiteral node)
		{
		// A name that is absent from the map, or mapped to null, throws rather than yielding a
		// default, so every referenced variable must be supplied.
		final IExprValue v = vars.get(node.name);
		if (v == null)
			{
			throw new IllegalArgumentException("Variable not found: " + node.name);
			}
		return v;
		}

	@Override
	public IExprValue visit(final UnaryOp node)
		{
		IExprValue v = node.operand.accept(this);
		switch (node.operator)
			{
			case NOT:
				return new BooleanValue(!v.boolValue());

			case NEGATION:
				// Only an exact Long stays integral; any other Number, an Integer included, is
				// negated as a double.
				Number n = v.toNumber();
				return isLong(n) ? new LongValue(-n.longValue()) : new DoubleValue(-n.doubleValue());

			case BITWISE_INVERSION:
				return new LongValue(~v.longValue());

			default:
				throw new IncompatibleClassChangeError();
			}
		}

	@Override
	public IExprValue visit(final BinaryOp node)
		{
		final Number left = node.left.accept(this).toNumber();
		final Number right = node.right.accept(this).toNumber();
		// Bitwise operators always take the long path, so a Double operand is truncated by
		// longValue: 3.7 | 1 gives 3 | 1 = 3. Other operators stay integral only when both sides
		// are Long, so 7 / 2 gives 3 but 7 / 2.0 gives 3.5.
		if (node.operator.isBitwise() || isLong(left) && isLong(right))
			{
			return new LongValue(binaryOp(node, left.longValue(), right.longValue()));
			}
		else
			{
			return new DoubleValue(binaryOp(node, left.doubleValue(), right.doubleValue()));
			}
		}

	/**
	 * Long arithmetic wraps on overflow, division truncates toward zero, and a zero divisor throws
	 * ArithmeticException.
	 */
	private static long binaryOp(final BinaryOp node, final long left, final long right)
		{
		switch (node.operator)
			{
			case ADD:
				return left + right;
			case SUBTRACT:
				return left - right;
			case MULTIPLY:
				return left * right;
			case DIVIDE:
				return left / right;
			case BITWISE_OR:
				return left | right;
			case BITWISE_AND:
				return left & right;
			case BITWISE_XOR:
				return left ^ right;
			default:
				throw new IncompatibleClassChangeError();
			}
		}

	/**
	 * Only the four arithmetic operators are handled here; a zero divisor gives Infinity or NaN
	 * instead of an exception.
	 */
	private static double binaryOp(final BinaryOp node, final double left, final double right)
		{
		switch (node.operator)
			{
			case ADD:
				return left + right;
			case SUBTRACT:
				return left - right;
			case MULTIPLY:
				return left * right;
			case DIVIDE:
				return left / right;
			default:
				throw new IllegalArgumentException("Unsupported double operation: " + node.operator.name());
			}
		}

	@Override
	public IExprValue visit(final LogicalOp node)
		{
		// The right operand is evaluated only when needed: a false left side under AND skips it,
		// including any missing-variable error it would raise.
		boolean left = node.left.accept(this).boolValue();
		switch (node.operator)
			{
			case AND:
				return left ? boolOp(node.right) : new BooleanValue(false);
			case OR:
				return left ? new BooleanValue(true) : boolOp(node.right);
			default:
				throw new IncompatibleClassChangeError();
			}
		}

	/**
	 * Re-wraps the operand's truth value, so every logical result is a new BooleanValue.
	 */
	private IExprValue boolOp(final IExpression node)
		{
		final boolean v = node.accept(this).boolValue();
		return new BooleanValue(v);
		}

	@Override
	public IExprValue visit(final TestOp node)
		{
		final Number left = node.left.accept(this).toNumber();
		final Number right = node.right.accept(this).toNumber();
		// Mixed operands are compared as doubles, so 2 == 2.0 is true.
		final boolean res = isLong(left) && isLong(right) ? testOp(node, left.longValue(), right.longValue()) : testOp(node, left.doubleValue(), right.doubleValue());
		return new BooleanValue(res);
		}

	private static boolean testOp(final TestOp node, final long left, final long right)
		{
		switch (node.operator)
			{
			case EQUALS:
				return left == right;
			case NOT_EQUALS:
				return left != right;
			case GREATER:
				return left > right;
			case GREATER_EQUAL:
				return left >= right;
			case LESS:
				return left < right;
			case LESS_EQUAL:
				return left <= right;
			default:
				throw new IncompatibleClassChangeError();
			}
		}

	private static boolean testOp(final TestOp node, final double left, final double right)
		{
		switch (node.operator)
			{
			case EQUALS:
				return left == right;
			case NOT_EQUALS:
				return left != right;
			case GREATER:
				return left > right;
			case GREATER_EQUAL:
				return left >= right;
			case LESS:
				return left < right;
			case LESS_EQUAL:
				return left <= right;
			default:
				throw new IncompatibleClassChangeError();
			}
		}

	@Override
	public IExprValue visit(final StringFunctionCall node)
		{
		final String target = node.targetString.accept(this).stringValue();
		final String arg = node.argument.accept(this).stringValue();
		final boolean res;
		switch (node.function)
			{
			case EQUALS:
				res = target.equals(arg);
				break;
			case CONTAINS:
				res = target.contains(arg);
				break;
			case STARTS_WITH:
				res = target.startsWith(arg);
				break;
			case ENDS_WITH:
				res = target.endsWith(arg);
				break;
			case MATCHES:
				// find accepts a match anywhere in the target, so "eth0" matches "th". The pattern
				// is compiled on every evaluation, and an invalid pattern throws
				// PatternSyntaxException.
				res = Pattern.compile(arg).matcher(target).find();
				break;
			default:
				throw new IncompatibleClassChangeError();
			}
		return new BooleanValue(res);
		}

	private static boolean isLong(final Number n)
		{
		// Compares the exact runtime class, so Integer, Short or BigInteger count as non-long and
		// take the double paths.
		return n.getClass() == Long.class;
		}
	}
