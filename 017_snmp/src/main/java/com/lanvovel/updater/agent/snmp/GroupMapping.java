/*
 * Assigns a group, type and skip flag to a device being built. classify runs the configured
 * GroupMatchers in order over the builder's properties and stops at the first one that names a
 * group or type. If none does, it falls through to the DeviceClassifier and then to the
 * organization registered for the device's private enterprise number. build loads the
 * PEN-to-organization table once, first from the bundled PEN.csv and then from a file on disk
 * whose rows override bundled ones.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.updater.agent.snmp.classification.DeviceClassifier;
import com.lanvovel.updater.agent.snmp.classification.OidRuleType;
import com.lanvovel.updater.agent.snmp.group.GroupMatcher;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.smi.OID;

public final class GroupMapping {
    private static final Log log = LogFactory.getLog(GroupMapping.class);

    private static final String defaultPenFile = "../conf/snmp/PEN.csv";
    public static final int MAX_GROUP_LENGTH = 64;
    public static final String GROUP_SEPARATOR = ";";

    private static final OID enterprise = new OID(new int[]{1,3,6,1,4,1});

    private final DeviceClassifier classifier;
    private final List<GroupMatcher> matchers;
    private final Map<Integer, String> penOrgMap;

    private GroupMapping(DeviceClassifier classifier, List<GroupMatcher> matchers, Map<Integer, String> penMap) {
        this.classifier = classifier != null ? classifier : new DeviceClassifier();
        this.matchers = matchers != null ? matchers : Collections.emptyList();
        this.penOrgMap = penMap;
    }

    public void classify(SnmpDevice.Builder bld, BiPredicate<List<OID>, OidRuleType> oidChecker) {
        Map<String, String> vars = bld.buildPropertiesMap();
        boolean skip = false;
        // skip accumulates with OR, so a skip from any matched matcher up to and including the
        // first named one still applies.
        for (GroupMatcher m : matchers) {
            if (!m.match(vars)) {
                continue;
            }
            skip |= m.isSkip();
            boolean named = StringUtils.isNotEmpty(m.getGroup()) || StringUtils.isNotEmpty(m.getType());
            if (StringUtils.isNotEmpty(m.getGroup())) {
                bld.group(m.getGroup());
            }
            if (StringUtils.isNotEmpty(m.getType())) {
                bld.type(m.getType());
            }
            // Group and type both come from this one matcher; later matchers are not consulted.
            if (named) {
                // application layer mapping
                bld.skip(skip);
                return;
            }
        }
        // device layer mapping
        bld.skip(skip);
        if (!classifier.classify(bld, oidChecker)) {
            // A PEN of 0 makes getOrganizationByPen return null, leaving the group null.
            bld.group(getOrganizationByPen(bld.getPen()));
        }
    }

    public String getOrganization(OID oid) {
        int pen = getPen(oid);
        return getOrganizationByPen(pen);
    }

    public int getPen(OID oid) {
        // The OID must be longer than 1.3.6.1.4.1: e.g. 1.3.6.1.4.1.12345.2 gives 12345, while the
        // prefix alone or any other tree gives 0.
        if (oid != null && oid.size() > enterprise.size() && oid.startsWith(enterprise)) {
            return oid.get(enterprise.size());
        }
        return 0;
    }

    public String getOrganizationByPen(int pen) {
        if (pen != 0) {
            String org = penOrgMap.get(pen);
            // Unsigned printing keeps arcs above 2147483647 positive; a PEN without a name, e.g.
            // 12345, becomes "12345".
            return org != null ? org : Integer.toUnsignedString(pen);
        }
        return null;
    }

    /**
     * The disk file is read second so its entries replace bundled ones with the same PEN; a
     * failure in either source is logged, and rows read before it stay in the map.
     */
    public static GroupMapping build(DeviceClassifier classifier, List<GroupMatcher> matchers) {
        Map<Integer, String> penOrgMap = new HashMap<>();
        InputStream input = GroupMapping.class.getResourceAsStream("/PEN.csv");
        if (input != null) {
            try {
                readAllPrivEntNumbers(new InputStreamReader(input), penOrgMap);
            } catch (Exception e) {
                log.warn("Default PEN.csv read failed", e);
            }
        } else {
            log.warn("PEN.csv not found");
        }
        Path path = Path.of(defaultPenFile);
        if (Files.isReadable(path)) {
            try {
                readAllPrivEntNumbers(Files.newBufferedReader(path), penOrgMap);
            } catch (Exception e) {
                log.warn(defaultPenFile + " read failed", e);
            }
        } else {
            log.info(defaultPenFile + " not found, use build-in PEN mapping");
        }
        return new GroupMapping(classifier, matchers, penOrgMap);
    }

    private static void readAllPrivEntNumbers(Reader reader, Map<Integer, String> penOrgMap) throws IOException {
        try (CSVReader csvReader = new CSVReader(reader)) {
            String[] line;
            while ((line = csvReader.readNextSilently()) != null) {
                if (line.length != 2) {
                    // Aborts the remaining rows of this source; build catches it, as it does a
                    // NumberFormatException from a non-numeric PEN.
                    throw new IOException("Unexpected PEN.csv format, expected: <PEN>,<organisationName>. Actual: " + Arrays.toString(line));
                }
                int pen = Integer.parseUnsignedInt(line[0]);
                String org = line[1];
                org = ASCIIUtils.unicodeToAscii(org);
                org = StringUtils.trimToNull(org);
                if (org != null) {
                    // Names are cut to MAX_GROUP_LENGTH characters, and abbreviate counts its
                    // "..." within that limit.
                    org = StringUtils.abbreviate(org, MAX_GROUP_LENGTH);
                } else {
                    org = line[0]; // use pen number as group
                }
                penOrgMap.put(pen, org);
            }
        }
    }

}
