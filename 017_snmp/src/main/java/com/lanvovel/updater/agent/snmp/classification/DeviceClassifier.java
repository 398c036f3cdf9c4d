/*
 * Loads classification rules from the YAML files in one or more directories into a default
 * classifier and into classifiers keyed by vendor PEN, then assigns devices a group, a type and
 * extra groups. In each file, groups become primary rules and supplementalGroups become
 * supplemental rules. Ref entries are resolved against the default classifier's supplemental rules
 * once each directory is done. After all directories load, primary rules are sorted by ascending
 * priority. classify picks a classifier by the device's PEN, applies the first matching primary
 * rule with a fallback to the default rules, and then lets supplemental rules add groups.
 */
package com.lanvovel.updater.agent.snmp.classification;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanvovel.nf2sl.service.snmp.grammar.SnmpRuleGrammar;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.expr.IExprValue;

import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.smi.OID;
import org.yaml.snakeyaml.Yaml;

public class DeviceClassifier {

    private static final Log log = LogFactory.getLog(DeviceClassifier.class);

    //Classifier for vendor agnostic classification rules
    private final Classifier defaultClassifier = new Classifier(null);
    //vendor specific classifiers
    private final Map<Integer, Classifier> vendorSpecificClassifiers = new HashMap<>();

    /**
     * With nothing loaded, classify finds no rule and returns false for every device.
     */
    public DeviceClassifier() {
        log.info("Classifier is not configured");
    }

    /**
     * Directories load in the order given, so a file marked override can clear rules an earlier
     * directory gave the same classifier. Sorting runs once after every load, so priorities
     * compare across files and directories; supplemental lists are not sorted and keep their load
     * order.
     */
    public DeviceClassifier(String... dirs) {
        var yaml = new Yaml();
        var grammar = SnmpRuleGrammar.create();
        for (String d : dirs) {
            load(yaml, grammar, d);
        }
        sortRules(defaultClassifier.getRules());
        vendorSpecificClassifiers.forEach((k, v) -> sortRules(v.getRules()));

        log.info("vendorSpecificClassifiers=" + vendorSpecificClassifiers.size()
                + " defaultRules=" + defaultClassifier.getRules().size()
                + " defaultSupplementalRules=" + defaultClassifier.getSupplementalRules().size());
        if (log.isTraceEnabled()) {
            log.trace(defaultClassifier);
            vendorSpecificClassifiers.forEach((pen, cl) -> log.trace(pen + ": " + cl));
        }
    }

    /**
     * Returns a new set, so changes to it do not reach the classifier map.
     */
    Collection<Integer> getVendors() {
        return new HashSet<>(vendorSpecificClassifiers.keySet());
    }

    /**
     * Returns null for a PEN that has no vendor-specific file.
     */
    Classifier getClassifier(Integer pen) {
        return vendorSpecificClassifiers.get(pen);
    }

    Classifier getDefaultClassifier() {
        return defaultClassifier;
    }

    /**
     * Vendor primary rules go first, and default primary rules are tried only when none of them
     * matches. Supplemental groups come from the vendor classifier alone when one exists, so
     * default supplemental rules reach vendor devices only through ref copies made at load. The |=
     * form still runs classifyAll after a primary match. E.g. a device whose vendor rules miss
     * takes its group and type from the default rules and its extra groups from the vendor list.
     */
    public boolean classify(SnmpDevice.Builder devBld, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        Map<String, IExprValue> variables = devBld.buildExprVariables();

        Classifier classifier = vendorSpecificClassifiers.get(devBld.getPen());
        boolean classified;
        if (classifier != null) {
            classified = classify(devBld, oidChecker, variables, classifier);
            if (!classified) {
                classified = classify(devBld, oidChecker, variables, defaultClassifier);
            }
            classified |= classifyAll(devBld, oidChecker, variables, classifier);
        } else {
            classified = classify(devBld, oidChecker, variables, defaultClassifier);
            classified |= classifyAll(devBld, oidChecker, variables, defaultClassifier);
        }
        return classified;
    }

    /**
     * The lowest priority value that matches wins, since rules are sorted ascending. A rule that
     * throws is logged and treated as unmatched, and the search moves on.
     */
    private boolean classify(SnmpDevice.Builder devBld, BiPredicate<List<OID>, OidRuleType> oidChecker,
            Map<String, IExprValue> variables, Classifier cl) {
        for (IClassificationRule r : cl.getRules()) {
            try {
                if (!r.match(variables, oidChecker)) {
                    continue;
                }
                logMatchedRule(devBld, r);
                devBld.group(r.getGroup());
                devBld.type(r.getType());
                return true;
            } catch (Exception e) {
                log.warn("Rule eval failed: " + r + ". Error: " + e);
            }
        }
        return false;
    }

    /**
     * Every supplemental rule is checked, and each match adds its group. A rule whose group equals
     * the last one added is skipped without evaluation; e.g. groups A, A, B, A that all match add
     * A, B, A. Because matchedGroup starts null, a rule with a null group is never evaluated.
     */
    private boolean classifyAll(SnmpDevice.Builder devBld, BiPredicate<List<OID>, OidRuleType> oidChecker,
            Map<String, IExprValue> variables, Classifier cl) {
        String matchedGroup = null;
        boolean matched = false;
        for (IClassificationRule r : cl.getSupplementalRules()) {
            try {
                if (!Objects.equals(matchedGroup, r.getGroup()) && r.match(variables, oidChecker)) {
                    logMatchedRule(devBld, r);
                    matchedGroup = r.getGroup();
                    devBld.addGroup(matchedGroup);
                    matched = true;
                }
            } catch (Exception e) {
                log.warn("Supplemental rule eval failed: " + r + ". Error: " + e);
            }
        }
        return matched;
    }

    private void logMatchedRule(SnmpDevice.Builder devBld, IClassificationRule rule) {
        if (log.isDebugEnabled()) {
            log.debug("Device classified: ip=%s pen=%d rule=%s"
                    .formatted(devBld.getAddress().getHostAddress(), devBld.getPen(), rule));
        }
    }

    /**
     * Only *.yaml files directly in dir are read, and DirectoryStream gives no fixed order among
     * them. A file with pen goes to that vendor's classifier, which is created on first sight with
     * that file's vendor name; later vendor names for the same PEN are ignored. A file that fails
     * is logged and keeps any rules added before the failure, while the other files still load.
     */
    private void load(Yaml yaml, SnmpRuleGrammar grammar, String dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Path.of(dir), "*.yaml")) {
            Collection<Entry<Classifier, List<String>>> references = new ArrayList<>();
            for (Path f : stream) {
                try (Reader reader = Files.newBufferedReader(f)) {
                    Map<String, Object> conf = yaml.load(reader);
                    var pen = (Number)conf.get("pen");
                    Classifier cl;
                    if (pen != null) {
                        var vendor = (String)conf.get("vendor");
                        cl = vendorSpecificClassifiers.computeIfAbsent(pen.intValue(), k -> new Classifier(vendor));
                    } else {
                        cl = defaultClassifier;
                    }
                    // Override empties both lists and drops refs queued earlier in this directory
                    // for the same classifier, matched by identity, so the file replaces what came
                    // before it.
                    if (BooleanUtils.isTrue((Boolean)conf.get("override"))) {
                        cl.getRules().clear();
                        cl.getSupplementalRules().clear();
                        references.removeIf(e -> e.getKey() == cl);
                    }

                    parseGroups((List<Map<String, Object>>)conf.get("groups"), cl.getRules(), grammar);
                    List<String> refs = parseGroups((List<Map<String, Object>>)conf.get("supplementalGroups"),
                            cl.getSupplementalRules(), grammar);
                    // parseGroups returns null when the file has no ref entries, so nothing is
                    // queued.
                    if (refs != null) {
                        references.add(Map.entry(cl, refs));
                    }
                } catch (Exception e) {
                    log.warn(f + " read failed", e);
                }
            }
            // References resolve once per directory, only against the default supplemental rules
            // loaded so far; a ref to a group that a later directory first defines is logged as
            // not found.
            addRefRules(references);
        } catch (Exception e) {
            log.warn("Directory " + dir + " read failed: " + e);
        }
    }

    /**
     * Default supplemental rules are indexed by group, so a ref appends every rule of that group,
     * in list order, after the classifier's existing supplemental rules.
     */
    private void addRefRules(Collection<Entry<Classifier, List<String>>> references) {
        Multimap<String, IClassificationRule> defaultRules = ArrayListMultimap.create();
        defaultClassifier.getSupplementalRules().forEach(r -> defaultRules.put(r.getGroup(), r));
        for (Entry<Classifier, List<String>> entry : references) {
            for (String ref : entry.getValue()) {
                Collection<IClassificationRule> rules = defaultRules.get(ref);
                if (!rules.isEmpty()) {
                    entry.getKey().getSupplementalRules().addAll(rules);
                } else {
                    log.warn("Rule reference '" + ref + "' not found");
                }
            }
        }
    }

    /**
     * An entry with name defines rules that share that name as their group and its optional type;
     * an entry with only ref queues a reference. Null is returned both for a missing or empty list
     * and when no refs occur.
     */
    private List<String> parseGroups(List<Map<String, Object>> groups, List<IClassificationRule> classificationRules,
            SnmpRuleGrammar grammar) {
        if (CollectionUtils.isEmpty(groups)) {
            return null;
        }
        var referenceRules = new ArrayList<String>();
        for (Map<String, Object> g : groups) {
            Object groupName = g.get("name");
            if (groupName != null) {
                Object type = g.get("type");
                var rules = (List<Map<String, Object>>)g.get("rules");
                parseRules(classificationRules, grammar, rules, groupName.toString(),
                        (type != null) ? type.toString() : null);
            } else {
                Object ref = g.get("ref");
                if (ref != null) {
                    referenceRules.add(ref.toString());
                } else {
                    log.warn("Invalid rule format: " + g);
                }
            }
        }
        return referenceRules.isEmpty() ? null : referenceRules;
    }

    /**
     * Priority defaults to 0. A rule that fails to parse is logged and skipped, and the rules
     * after it still load.
     */
    private static void parseRules(List<IClassificationRule> classificationRules, SnmpRuleGrammar grammar,
            List<Map<String, Object>> rules, String group, String type) {
        for (Map<String, Object> r : rules) {
            try {
                String ruleType = r.get("type").toString();
                var rulePri = (Number)r.get("priority");
                int pri = (rulePri != null) ? rulePri.intValue() : 0;
                var value = (List<String>)r.get("value");
                switch (ruleType) {
                    case "expression" -> {
                        // Each expression string becomes a separate rule with the same priority,
                        // group and type, so at top level any one of them can classify, while
                        // inside a composition all of them must match. A string that fails to
                        // parse is dropped alone.
                        for (String expr : value) {
                            try {
                                classificationRules.add(new ExpressionRule(pri, group, type, grammar.parse(expr)));
                            } catch (Exception e) {
                                log.warn(e.getMessage());
                            }
                        }
                    }
                    case "hasOID" -> {
                        classificationRules.add(new OidRule(pri, group, type, OidRuleType.SCALAR, buildOidList(value)));
                    }
                    case "hasBranch" -> {
                        classificationRules.add(new OidRule(pri, group, type, OidRuleType.BRANCH, buildOidList(value)));
                    }
                    case "composition" -> {
                        // Nested rules get null group and type, so only the composition carries
                        // them; nested priorities are read but their order is never sorted.
                        var compRules = (List<Map<String, Object>>)r.get("rules");
                        var compClassRules = new ArrayList<IClassificationRule>(compRules.size());
                        parseRules(compClassRules, grammar, compRules, null, null);
                        if (!compClassRules.isEmpty()) {
                            classificationRules.add(new CompositionRule(pri, group, type, compClassRules));
                        }
                    }
                    default -> {
                        // Any other type value is taken as the name of the device variable to
                        // search for the listed substrings.
                        var ignoreCase = (Boolean)r.get("ignoreCase");
                        classificationRules.add(
                                new SubstringRule(pri, group, type, ruleType, BooleanUtils.isTrue(ignoreCase), value));
                    }
                }
            } catch (Exception e) {
                log.warn("Invalid rule: " + r, e);
            }
        }
    }

    private static List<OID> buildOidList(List<String> value) {
        // toList gives an unmodifiable list.
        return value.stream().map(OID::new).toList();
    }

    /**
     * Ascending order means lower values run first; e.g. priorities 10, 0, 5 run as 0, 5, 10, and
     * a rule with no priority (0) comes before 5. List.sort is stable, so equal priorities keep
     * their load order.
     */
    private static void sortRules(List<IClassificationRule> rules) {
        rules.sort(Comparator.comparing(IClassificationRule::getPriority));
    }
}
