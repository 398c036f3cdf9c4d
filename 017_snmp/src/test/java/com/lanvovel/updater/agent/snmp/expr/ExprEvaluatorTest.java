/*
 * Tests the C-like rule language. Each rule string is parsed by SnmpRuleGrammar into a tree, and
 * an ExprEvaluator walks that tree over a fixed map of device variables. The resulting IExprValue
 * is then read as a number or a boolean. One test fixes precedence, integer and floating division,
 * the string methods and short-circuit logic. The other fixes the exact ParseException texts,
 * which give a zero-based position and repeat the input.
 */
package com.lanvovel.updater.agent.snmp.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.snmp.grammar.SnmpRuleGrammar;

import java.text.ParseException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The classifier rule language (SnmpRuleGrammar) evaluated over device variables.
 */
class ExprEvaluatorTest {

    /**
     * pen is 9 and sysServices is 6, binary 110, so sysServices & 4 gives 4. sysName wraps a null
     * string, which the tests treat as equal to the empty string.
     */
    private static final Map<String, IExprValue> VARS = Map.of(
            "sysServices", new LongValue(6),
            "sysDescr", new StringValue("Cisco IOS Software, C2960X"),
            "sysName", new StringValue(null),
            "pen", new LongValue(9));

    /**
     * A fresh grammar and evaluator are built for every rule. Names are looked up only while the
     * tree is evaluated, so a rule with an unknown name still parses.
     */
    private static IExprValue eval(String rule) throws ParseException {
        return SnmpRuleGrammar.create().parse(rule).accept(new ExprEvaluator(VARS));
    }

    @Test
    void operatorsBindAsInC() throws ParseException {
        assertEquals(7L, eval("1 + 2 * 3").toNumber());
        assertEquals(9L, eval("(1 + 2) * 3").toNumber());
        assertEquals(1L, eval("7 - 4 - 2").toNumber());
        // One double operand makes the quotient a double: 7 / 2.0 is 3.5, while two longs
        // truncate, so 7 / 2 is 3.
        assertEquals(3.5, eval("7 / 2.0").toNumber());
        assertEquals(3L, eval("7 / 2").toNumber());
        // Bitwise complement on a long: ~7 is -8 in two's complement.
        assertEquals(-8L, eval("~7").toNumber());
        // & binds tighter than ^, which binds tighter than |
        assertEquals(7L, eval("4 | 2 ^ 3 & 1").toNumber());
        // < binds before ==, so (1 < 2) is true, and true compares equal to 1.
        assertTrue(eval("1 < 2 == 1").boolValue());
        // !(pen == 9) is false, and sysServices & 4 is 6 & 4 = 4, which || takes as true.
        assertTrue(eval("!(pen == 9) || sysServices & 4").boolValue());
        assertTrue(eval("(sysServices & 4) != 0 && sysDescr.contains(\"Cisco\") && pen >= 9").boolValue());
        assertTrue(eval("sysDescr.matches(\"C29[0-9]{2}X\") && sysDescr.startsWith(\"Cisco\")").boolValue());
        // Unary minus binds before <, so -2.5 < -2 holds.
        assertTrue(eval("sysName.equals(\"\") && -2.5 < -2").boolValue());
        // the right side is not evaluated when the left decides, so its unknown name is not looked up
        assertTrue(eval("pen == 9 || unknown == 1").boolValue());
        // With &&, the true left side forces the right side to run, and looking up the unknown
        // name throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> eval("pen == 9 && unknown == 1"));
    }

    @Test
    void syntaxErrorsNameTheirPosition() {
        // Positions count from zero. The second token of "1 2" is at index 2, and the end of "(pen
        // == 9" is reported at its length, 9.
        assertEquals("Unexpected '2' at position 2: 1 2",
                assertThrows(ParseException.class, () -> eval("1 2")).getMessage());
        assertEquals("Unexpected end of expression at position 9: (pen == 9",
                assertThrows(ParseException.class, () -> eval("(pen == 9")).getMessage());
        assertEquals("Unterminated string at position 18: sysDescr.contains(\"IOS)",
                assertThrows(ParseException.class, () -> eval("sysDescr.contains(\"IOS)")).getMessage());
        assertEquals("Unknown string function 'has' at position 9: sysDescr.has(\"x\")",
                assertThrows(ParseException.class, () -> eval("sysDescr.has(\"x\")")).getMessage());
        assertEquals("Unexpected character '#' at position 4: pen # 9",
                assertThrows(ParseException.class, () -> eval("pen # 9")).getMessage());
        // An operator where an operand must start is reported at its own index, here 0.
        assertEquals("Unexpected '&&' at position 0: && pen",
                assertThrows(ParseException.class, () -> eval("&& pen")).getMessage());
    }
}
