/*
 * Turns rule text into an IExpression tree in two passes: tokenize scans the whole string into a
 * token list that ends with an END token, then a fresh Parser walks that list by recursive
 * descent. parseBinary climbs BINARY_LEVELS from the loosest level to the tightest, parseUnary
 * handles prefix operators and postfix .function(arg) calls, and parsePrimary takes literals,
 * names and parenthesized subexpressions. Each syntax error becomes a ParseException whose error
 * offset is the character position of the offending token, with the whole text quoted in the
 * message.
 */
package com.lanvovel.nf2sl.service.snmp.grammar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rule language of the SNMP device classifiers, with a C-like syntax over the device
 * variables: {@code (sysServices & 4) != 0 && sysDescr.contains("Cisco")}.
 * <ul>
 * <li>literals: integers ({@code 42}), doubles ({@code 2.5}, {@code 1e3}), strings in double
 * quotes ({@code \"} and {@code \\} escape a quote and a backslash), variable names;</li>
 * <li>operators, from the lowest precedence: {@code ||}, {@code &&}, {@code |}, {@code ^},
 * {@code &}, {@code == !=}, {@code < <= > >=}, {@code + -}, {@code * /}, unary {@code ! - ~};
 * parentheses group;</li>
 * <li>string tests: {@code x.equals(y)}, {@code contains}, {@code startsWith},
 * {@code endsWith}, {@code matches} (a regular expression found anywhere in x).</li>
 * </ul>
 */
public final class SnmpRuleGrammar {

    /**
     * Index 0 is the loosest level; operators in one row share a precedence and associate to the
     * left.
     */
    private static final String[][] BINARY_LEVELS = {
        {"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!="}, {"<", "<=", ">", ">="}, {"+", "-"}, {"*", "/"}
    };
    /**
     * Scanned in this order and the first prefix match wins, so each two-character operator must
     * stand before its one-character prefix: "<=" before "<", "||" before "|", "!=" before "!".
     */
    private static final String[] OPERATORS = {
        "||", "&&", "==", "!=", "<=", ">=", "|", "&", "^", "<", ">", "+", "-", "*", "/", "!", "~", "(", ")", "."
    };

    private enum Kind { INT, DOUBLE, STRING, NAME, OPERATOR, END }

    /**
     * pos is the start offset in the source, used by every error message; a STRING token's text is
     * its content without quotes and with escapes resolved.
     */
    private record Token(Kind kind, String text, int pos) {
    }

    private SnmpRuleGrammar() {
    }

    public static SnmpRuleGrammar create() {
        return new SnmpRuleGrammar();
    }

    /**
     * @throws ParseException on a syntax error, with the position of the offending token
     */
    public IExpression parse(String text) throws ParseException {
        // Each call builds its own Parser with its own cursor, so parse calls share no mutable
        // state.
        return new Parser(text, tokenize(text)).parseAll();
    }

    private static List<Token> tokenize(String s) throws ParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            // Whitespace only separates tokens and produces none.
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                boolean dbl = false;
                while (i < s.length() && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                // A fraction needs a digit after the dot: "2.5" is one DOUBLE, but "3.x" gives INT
                // 3, operator "." and NAME x.
                if (i + 1 < s.length() && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
                    dbl = true;
                    i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                // An exponent makes the number a DOUBLE ("1e3", "1E-2"); "1e" or "1e+" with no
                // digit after it throws at the number's start.
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    dbl = true;
                    i++;
                    if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                        i++;
                    }
                    if (i == s.length() || !Character.isDigit(s.charAt(i))) {
                        throw new ParseException("Bad number at position " + start + ": " + s, start);
                    }
                    while (i < s.length() && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                // No sign is read here; "-5" reaches the parser as operator "-" and INT 5.
                tokens.add(new Token(dbl ? Kind.DOUBLE : Kind.INT, s.substring(start, i), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                // Identifiers follow Java's rules, so "sys_Descr2" is one NAME, and no word is
                // reserved.
                while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(Kind.NAME, s.substring(start, i), start));
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    // A backslash escapes only a quote or a backslash; any other backslash is
                    // kept, so a pattern such as "\d" for matches keeps both characters.
                    if (s.charAt(i) == '\\' && i + 1 < s.length()
                            && (s.charAt(i + 1) == '"' || s.charAt(i + 1) == '\\')) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                // The loop ran out of text before a closing quote.
                if (i == s.length()) {
                    throw new ParseException("Unterminated string at position " + start + ": " + s, start);
                }
                // Skips the closing quote; the token's pos stays at the opening quote.
                i++;
                tokens.add(new Token(Kind.STRING, sb.toString(), start));
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                // A character that starts no operator, such as '@', fails at its own position.
                if (op == null) {
                    throw new ParseException("Unexpected character '" + c + "' at position " + i + ": " + s, i);
                }
                i += op.length();
                tokens.add(new Token(Kind.OPERATOR, op, start));
            }
        }
        // END sits at s.length(); empty text yields only END and fails with "Unexpected end of
        // expression at position 0".
        tokens.add(new Token(Kind.END, "end of expression", s.length()));
        return tokens;
    }

    private static final class Parser {
        private final String text;
        private final List<Token> tokens;
        /**
         * Index of the next unconsumed token; accept consumes only OPERATOR tokens and the two
         * next++ steps only literals and names, so END is never passed and peek stays inside the
         * list.
         */
        private int next;

        Parser(String text, List<Token> tokens) {
            this.text = text;
            this.tokens = tokens;
        }

        /**
         * After the top-level expression the cursor must sit on END, so "a b" fails at 'b'.
         */
        IExpression parseAll() throws ParseException {
            IExpression e = parseBinary(0);
            if (peek().kind != Kind.END) {
                throw error(peek());
            }
            return e;
        }

        private Token peek() {
            return tokens.get(next);
        }

        private boolean accept(String operator) {
            if (peek().kind == Kind.OPERATOR && peek().text.equals(operator)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String operator) throws ParseException {
            if (!accept(operator)) {
                throw error(peek());
            }
        }

        private ParseException error(Token t) {
            // END is named by its text, other tokens are quoted.
            String found = t.kind == Kind.END ? t.text : "'" + t.text + "'";
            return new ParseException("Unexpected " + found + " at position " + t.pos + ": " + text, t.pos);
        }

        /**
         * Each level parses its operands one level tighter, so "1 + 2 * 3" gives 1 + (2 * 3); the
         * loop folds into left, so "8 - 4 - 2" gives (8 - 4) - 2.
         */
        private IExpression parseBinary(int level) throws ParseException {
            if (level == BINARY_LEVELS.length) {
                return parseUnary();
            }
            IExpression left = parseBinary(level + 1);
            // After a match the level's operators are scanned again, so mixed operators of one row
            // chain: "a < b >= c" gives (a < b) >= c.
            for (boolean more = true; more; ) {
                more = false;
                for (String op : BINARY_LEVELS[level]) {
                    if (accept(op)) {
                        left = binary(op, left, parseBinary(level + 1));
                        more = true;
                        break;
                    }
                }
            }
            return left;
        }

        /**
         * Every symbol in BINARY_LEVELS except "/" has its own case, so only "/" reaches default.
         */
        private static IExpression binary(String op, IExpression left, IExpression right) {
            return switch (op) {
                case "||" -> new LogicalOp(LogicalOp.Operator.OR, left, right);
                case "&&" -> new LogicalOp(LogicalOp.Operator.AND, left, right);
                case "|" -> new BinaryOp(BinaryOp.Operator.BITWISE_OR, left, right);
                case "^" -> new BinaryOp(BinaryOp.Operator.BITWISE_XOR, left, right);
                case "&" -> new BinaryOp(BinaryOp.Operator.BITWISE_AND, left, right);
                case "==" -> new TestOp(TestOp.Operator.EQUALS, left, right);
                case "!=" -> new TestOp(TestOp.Operator.NOT_EQUALS, left, right);
                case "<" -> new TestOp(TestOp.Operator.LESS, left, right);
                case "<=" -> new TestOp(TestOp.Operator.LESS_EQUAL, left, right);
                case ">" -> new TestOp(TestOp.Operator.GREATER, left, right);
                case ">=" -> new TestOp(TestOp.Operator.GREATER_EQUAL, left, right);
                case "+" -> new BinaryOp(BinaryOp.Operator.ADD, left, right);
                case "-" -> new BinaryOp(BinaryOp.Operator.SUBTRACT, left, right);
                case "*" -> new BinaryOp(BinaryOp.Operator.MULTIPLY, left, right);
                default -> new BinaryOp(BinaryOp.Operator.DIVIDE, left, right);
            };
        }

        /**
         * Prefix operators recurse before the postfix loop, so they bind looser than calls:
         * "!sysDescr.contains("x")" negates the call's result, and "--5" nests two negations.
         */
        private IExpression parseUnary() throws ParseException {
            if (accept("!")) {
                return new UnaryOp(UnaryOp.Operator.NOT, parseUnary());
            } else if (accept("-")) {
                return new UnaryOp(UnaryOp.Operator.NEGATION, parseUnary());
            } else if (accept("~")) {
                return new UnaryOp(UnaryOp.Operator.BITWISE_INVERSION, parseUnary());
            }
            IExpression e = parsePrimary();
            // Calls chain left to right, each taking the previous result as its target.
            while (accept(".")) {
                Token name = peek();
                StringFunctionCall.Function f = name.kind == Kind.NAME ? function(name.text) : null;
                if (f == null) {
                    // A missing or unlisted function name gets its own message, naming the token
                    // or the end of expression.
                    throw new ParseException("Unknown string function " + (name.kind == Kind.END ? name.text
                            : "'" + name.text + "'") + " at position " + name.pos + ": " + text, name.pos);
                }
                // The name is consumed only after it is known.
                next++;
                expect("(");
                // The argument is a full expression, so it may itself use || or nested calls.
                IExpression arg = parseBinary(0);
                expect(")");
                e = new StringFunctionCall(f, e, arg);
            }
            return e;
        }

        /**
         * Returns null for any other name, which parseUnary treats as unknown.
         */
        private static StringFunctionCall.Function function(String name) {
            return switch (name) {
                case "equals" -> StringFunctionCall.Function.EQUALS;
                case "contains" -> StringFunctionCall.Function.CONTAINS;
                case "startsWith" -> StringFunctionCall.Function.STARTS_WITH;
                case "endsWith" -> StringFunctionCall.Function.ENDS_WITH;
                case "matches" -> StringFunctionCall.Function.MATCHES;
                default -> null;
            };
        }

        private IExpression parsePrimary() throws ParseException {
            // Peeked before accept so the error and position refer to this token.
            Token t = peek();
            if (accept("(")) {
                IExpression e = parseBinary(0);
                expect(")");
                return e;
            }
            IExpression e;
            try {
                e = switch (t.kind) {
                    // Long.parseLong throws NumberFormatException for an integer beyond long
                    // range, such as 9223372036854775808, which the catch turns into a
                    // ParseException.
                    case INT -> new IntLiteral(Long.parseLong(t.text));
                    case DOUBLE -> new DoubleLiteral(Double.parseDouble(t.text));
                    case STRING -> new StringLiteral(t.text);
                    case NAME -> new NameLiteral(t.text);
                    // Operators other than "(" and END land here.
                    default -> throw error(t);
                };
            } catch (NumberFormatException ex) {
                throw new ParseException("Number out of range at position " + t.pos + ": " + text, t.pos);
            }
            // The literal is consumed only once its node is built.
            next++;
            return e;
        }
    }
}
