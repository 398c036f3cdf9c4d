/*
 * Tests the word-based group language. SnmpGroupPattern parses a rule, and the result is evaluated
 * against a map of device properties with lower-case keys. The first test fixes that not binds
 * tighter than and, and and tighter than or; that property names match regardless of case; and
 * that &&, ||, ! and <> are accepted. The second test fixes the parser's messages, which use
 * one-based columns, and shows that a bad regular expression surfaces as PatternSyntaxException.
 */
package com.lanvovel.updater.agent.snmp.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The group language of the classification rules (list 2 of agent 100).
 */
class SnmpGroupPatternTest {

    /**
     * Values are strings even when numeric. Rules that write PEN or sysDescr still find these
     * lower-case keys.
     */
    private static final Map<String, String> DEVICE = Map.of("pen", "9", "sysdescr", "Cisco IOS-XE Software",
            "sysname", "core1", "snmpversion", "1");

    private static boolean matches(String expr) throws ParseException {
        return SnmpGroupPattern.create().parse(expr).eval(DEVICE);
    }

    @Test
    void andBindsTighterThanOrAndNotTighterThanAnd() throws ParseException {
        assertTrue(matches("pen = 9 and sysDescr matches \"IOS\""));
        assertFalse(matches("pen = 9 and not sysDescr matches \"IOS-XE\""));
        // This reads as (pen = 1 and sysname = "x") or sysname = "core1": the left group is false
        // and the right is true.
        assertTrue(matches("pen = 1 and sysname = \"x\" or sysname = \"core1\""));
        // The parentheses pull the or inside, so the false pen = 1 makes the whole and false.
        assertFalse(matches("pen = 1 and (sysname = \"x\" or sysname = \"core1\")"));
        assertTrue(matches("pen = 1 or pen = 9 and snmpversion = 1"));
        // not covers only pen = 9, giving false, and pen != 9 is false too.
        assertFalse(matches("not pen = 9 or pen != 9"));
        // sysname core1 does not match ^dist, so ! gives true, and 9 <> 2636 is true. The and is
        // therefore true whatever the missing sysLocation gives.
        assertTrue(matches("PEN <> 2636 && ! (sysName matches \"^dist\") || sysLocation = \"x\""));
        // a property the device doesn't have matches no value
        assertFalse(matches("syslocation matches \".*\""));
    }

    @Test
    void syntaxErrorsAreReported() {
        // Columns count from one: the second = is at index 6, which is column 7.
        assertEquals("Encountered \"=\" \"=\" at column 7, expected <STRING_LITERAL> in: pen = = 9",
                assertThrows(ParseException.class, () -> matches("pen = = 9")).getMessage());
        assertEquals("Encountered <EOF> at column 14, expected \"=\" in: (pen = 9 or x",
                assertThrows(ParseException.class, () -> matches("(pen = 9 or x")).getMessage());
        assertEquals("Encountered <EOF> at column 9, expected \")\" in: (pen = 9",
                assertThrows(ParseException.class, () -> matches("(pen = 9")).getMessage());
        // An unclosed quote forms no STRING_LITERAL, so the lone quote character at column 11 is
        // reported.
        assertEquals("Encountered \"\\\"\" \"\"\" at column 11, expected <STRING_LITERAL> in: sysname = \"core",
                assertThrows(ParseException.class, () -> matches("sysname = \"core")).getMessage());
        assertEquals("Lexical error at column 5: unexpected '~' in: pen ~ 9",
                assertThrows(ParseException.class, () -> matches("pen ~ 9")).getMessage());
        assertEquals("Encountered <DECIMAL_LITERAL> \"9\" at column 9, expected <EOF> in: pen = 9 9",
                assertThrows(ParseException.class, () -> matches("pen = 9 9")).getMessage());
        // The bad pattern's exception is not wrapped in ParseException.
        assertThrows(java.util.regex.PatternSyntaxException.class, () -> matches("sysname matches \"(\""));
    }
}
