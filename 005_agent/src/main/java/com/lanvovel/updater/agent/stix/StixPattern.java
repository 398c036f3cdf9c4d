/*
 * Extracts IPv4, IPv6 and domain indicators from a STIX pattern string. parse runs the generated
 * lexer and parser, then walk descends the tree by hand: it stores the current node in the shared
 * listener and calls enterRule, which dispatches to the matching enter method. Each overridden
 * method decides whether to go deeper through walkChildren, so rules without an override,
 * FOLLOWEDBY sequences and observation-level AND stop the descent. Equality and IN tests on value
 * paths append Indicators, carrying the base indicator's role, to the caller's list.
 */
package com.lanvovel.updater.agent.stix;

import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StixPattern {

    private static final Log log = LogFactory.getLog(StixPattern.class);

    /**
     * One listener is reused for the whole tree; walk rewrites its node field before every
     * dispatch.
     */
    private final Listener listener = new Listener();

    /**
     * Only its role is read, and every Indicator created takes that role.
     */
    private final Indicator baseIndicator;

    /**
     * Output list, appended to and never cleared, so it must be mutable and repeated parse calls
     * accumulate results.
     */
    private final List<Indicator> indicators;

    private final boolean resolveDomains;

    private final boolean ipv6Support;

    public StixPattern(Indicator baseIndicator,
                       List<Indicator> indicators,
                       boolean resolveDomains,
                       boolean ipv6Support) {
        this.baseIndicator = baseIndicator;
        this.indicators = indicators;
        this.resolveDomains = resolveDomains;
        this.ipv6Support = ipv6Support;
    }

    /**
     * Results land only in the list given to the constructor.
     */
    public void parse(String p) {
        StixPatternParser stixParser =
                new StixPatternParser(new CommonTokenStream(new StixPatternLexer(CharStreams.fromString(p))));
        walk(stixParser.pattern());
    }

    /**
     * Terminal tokens carry nothing to extract. For a rule node, the node is stored before
     * enterRule so the handler it reaches can recurse from it.
     */
    private void walk(ParseTree tree) {
        if (tree instanceof TerminalNode) {
            return;
        }
        this.listener.node = (RuleNode) tree;
        ParserRuleContext ctx = (ParserRuleContext) this.listener.node.getRuleContext();
        ctx.enterRule(this.listener);
    }

    /**
     * Visits children left to right; r is held as a parameter because each nested walk overwrites
     * listener.node.
     */
    private void walkChildren(RuleNode r) {
        int n = r.getChildCount();
        for (int i = 0; i < n; i++) {
            walk(r.getChild(i));
        }
    }

    private static String removeSingleQuotes(ParseTree t) {
        return StringUtils.remove(t.getText(), '\'');
    }

    private class Listener extends StixPatternBaseListener {

        /**
         * The node whose enter method is running; it stays valid only until that method's first
         * nested walk, so handlers pass it straight to walkChildren or, in the leaf tests, only
         * log it.
         */
        private RuleNode node;

        @Override
        public void enterPattern(StixPatternParser.PatternContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterObservationExpressions(StixPatternParser.ObservationExpressionsContext ctx) {
            // A FOLLOWEDBY sequence is skipped as a whole, so none of its indicators are
            // collected.
            if (ctx.FOLLOWEDBY() == null) {
                walkChildren(this.node);
            }
        }

        @Override
        public void enterObservationExpressionCompound(StixPatternParser.ObservationExpressionCompoundContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterObservationExpressionOr(StixPatternParser.ObservationExpressionOrContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterObservationExpressionAnd(StixPatternParser.ObservationExpressionAndContext ctx) {
            // Observations joined by AND are skipped too; only a form without AND is descended
            // into.
            if (ctx.AND() == null) {
                walkChildren(this.node);
            }
        }

        @Override
        public void enterObservationExpressionSimple(StixPatternParser.ObservationExpressionSimpleContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterComparisonExpressionAnd_(StixPatternParser.ComparisonExpressionAnd_Context ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterComparisonExpressionAndPropTest(StixPatternParser.ComparisonExpressionAndPropTestContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterComparisonExpressionOred(StixPatternParser.ComparisonExpressionOredContext ctx) {
            walkChildren(this.node);
        }

        @Override
        public void enterPropTestSet(StixPatternParser.PropTestSetContext ctx) {
            if (ctx.IN() != null && ctx.NOT() == null && ctx.getChildCount() == 3) {
                ParseTree left = ctx.getChild(0);
                String path = removeSingleQuotes(left);
                ParseTree set = ctx.getChild(2);
                if (set instanceof StixPatternParser.SetLiteralContext &&
                        StringUtils.isNotEmpty(path)) {
                    // Paths match case-insensitively; IPv6 needs ipv6Support and domains need
                    // resolveDomains, otherwise the set is dropped without a trace message.
                    switch (path.toLowerCase()) {
                        case "ipv4-addr:value":
                            enterSet(set, IndicatorType.IPV4);
                            break;
                        case "ipv6-addr:value":
                            if (StixPattern.this.ipv6Support) {
                                enterSet(set, IndicatorType.IPV6);
                            }
                            break;
                        case "domain-name:value":
                        case "hostname:value":
                            if (StixPattern.this.resolveDomains) {
                                enterSet(set, IndicatorType.DOMAIN);
                            }
                            break;
                        default:
                            if (log.isTraceEnabled()) {
                                log.trace("Ignore expression: " + this.node.getText());
                            }
                    }
                }
            }
        }

        @Override
        public void enterPropTestEqual(StixPatternParser.PropTestEqualContext ctx) {
            if (ctx.EQ() != null && ctx.NOT() == null && ctx.getChildCount() == 3) {
                ParseTree left = ctx.getChild(0);
                ParseTree right = ctx.getChild(2);
                String path;
                String value;
                if (left instanceof StixPatternParser.ObjectPathContext) {
                    path = removeSingleQuotes(left);
                    value = removeSingleQuotes(right);
                } else if (right instanceof StixPatternParser.ObjectPathContext) {
                    path = removeSingleQuotes(right);
                    value = removeSingleQuotes(left);
                } else {
                    // Neither side is an object path, so nothing is added.
                    return;
                }
                // An empty literal such as '' becomes an empty value after quote removal and is
                // dropped.
                if (StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(value)) {
                    switch (path.toLowerCase()) {
                        case "ipv4-addr:value":
                            StixPattern.this.indicators.add(new Indicator(
                                    IndicatorType.IPV4, value, baseIndicator.getRole()));
                            break;
                        case "ipv6-addr:value":
                            if (StixPattern.this.ipv6Support) {
                                StixPattern.this.indicators.add(new Indicator(
                                        IndicatorType.IPV6, value, baseIndicator.getRole()));
                            }
                            break;
                        case "domain-name:value":
                        case "hostname:value":
                            if (StixPattern.this.resolveDomains) {
                                StixPattern.this.indicators.add(new Indicator(
                                        IndicatorType.DOMAIN, value, baseIndicator.getRole()));
                            }
                            break;
                        default:
                            if (log.isTraceEnabled()) {
                                log.trace("Ignore expression: " + this.node.getText());
                            }
                    }
                }
            }
        }

        /**
         * Skips the first and last children and every terminal child, taking each remaining
         * subtree as a value. For children '(', a, ',', b, ')', n is 4, so i runs 1 to 3: a is
         * taken, the comma skipped, b taken.
         */
        private void enterSet(ParseTree set, IndicatorType type) {
            int n = set.getChildCount() - 1;
            for (int i = 1; i < n; i++) {
                ParseTree item = set.getChild(i);
                if (!(item instanceof TerminalNode)) {
                    String value = removeSingleQuotes(item);
                    if (StringUtils.isNotEmpty(value)) {
                        StixPattern.this.indicators.add(new Indicator(
                                type, value, baseIndicator.getRole()));
                    }
                }
            }
        }
    }
}
