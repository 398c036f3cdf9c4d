/*
 * Builds a DeviceClassifier from YAML files written into a temp directory: one default file, one
 * vendor file for pen 9, and optionally a custom file for the same pen. It then classifies device
 * builders and checks the group and type written into them. The OID predicate decides which OIDs a
 * device answers; here it answers only the LLDP chassis id or nothing.
 */
package com.lanvovel.updater.agent.snmp.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.updater.agent.snmp.SnmpDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.OID;

/**
 * Classifier YAML files: vendor and default groups, priorities, rule kinds, supplemental groups
 * with references, and a custom file that overrides a vendor's defaults.
 */
class DeviceClassifierTest {

    private static final OID LLDP_CHASSIS = new OID("1.0.8802.1.1.2.1.3.2.0");
    /** The device answers the LLDP chassis id only. */
    private static final BiPredicate<List<OID>, OidRuleType> OIDS = (oids, type) -> oids.contains(LLDP_CHASSIS);

    @TempDir
    Path dir;

    /**
     * withCustom adds the custom cisco.yaml; both directories are created on each call inside the
     * per-test temp directory.
     */
    private DeviceClassifier classifier(boolean withCustom) throws IOException {
        Path defaults = Files.createDirectories(dir.resolve("defaults"));
        Path custom = Files.createDirectories(dir.resolve("custom"));
        // Routers matches a sysDescr containing firewall in any case, at priority 10, or
        // sysServices with bit 4 set, at priority 20. The priority-20 list also holds the
        // unparsable entry 'bad ('. The LLDP supplemental group needs the chassis OID.
        Files.writeString(defaults.resolve("default.yaml"), """
                groups:
                  - name: Routers
                    type: router
                    rules:
                      - {type: expression, priority: 20, value: ['bad (', '(sysServices & 4) != 0']}
                      - {type: sysDescr, priority: 10, ignoreCase: true, value: [firewall]}
                supplementalGroups:
                  - name: LLDP
                    rules:
                      - {type: hasOID, value: ['1.0.8802.1.1.2.1.3.2.0']}
                """);
        // For pen 9, Catalyst needs both IOS in sysDescr and at least one bridge port; the file
        // adds the LLDP supplemental group by reference.
        Files.writeString(defaults.resolve("cisco.yaml"), """
                pen: 9
                vendor: Cisco
                groups:
                  - name: Catalyst
                    type: switch
                    rules:
                      - type: composition
                        rules:
                          - {type: sysDescr, value: [IOS]}
                          - {type: expression, value: ['dot1dBaseNumPorts > 0']}
                supplementalGroups:
                  - ref: LLDP
                """);
        if (withCustom) {
            // override true makes this file replace the defaults' cisco.yaml for pen 9.
            Files.writeString(custom.resolve("cisco.yaml"), """
                    pen: 9
                    override: true
                    groups:
                      - name: Nexus
                        type: switch
                        rules:
                          - {type: sysDescr, value: [NX-OS]}
                    """);
        }
        return new DeviceClassifier(defaults.toString(), custom.toString());
    }

    private static SnmpDevice.Builder device(int pen, String sysDescr, int services, int bridgePorts)
            throws IOException {
        return SnmpDevice.builder().address(InetAddress.getByName("127.0.0.1")).pen(pen).sysDescr(sysDescr)
                .sysServicesAndCapabilities(services).dot1dBaseNumPorts(bridgePorts);
    }

    @Test
    void rulesApplyByVendorThenDefaultAndPriority() throws IOException {
        DeviceClassifier classifier = classifier(false);

        SnmpDevice.Builder catalyst = device(9, "Cisco IOS Software", 2, 24);
        // Both rules of the composition hold (24 ports > 0), so the group is Catalyst; the chassis
        // OID adds LLDP after a semicolon.
        assertTrue(classifier.classify(catalyst, OIDS));
        assertEquals("Catalyst;LLDP", catalyst.getGroup());
        assertEquals("switch", catalyst.getType());

        // the composition fails without bridge ports, so the default rules apply
        SnmpDevice.Builder router = device(9, "Cisco IOS Software", 6, 0);
        assertTrue(classifier.classify(router, OIDS));
        assertEquals("Routers;LLDP", router.getGroup());

        // priority 10 comes before 20; the unparsable expression is dropped alone
        SnmpDevice.Builder firewall = device(2636, "Juniper SRX Firewall", 6, 0);
        assertTrue(classifier.classify(firewall, (oids, type) -> false));
        assertEquals("Routers", firewall.getGroup());

        // Services 64 & 4 = 0, sysDescr has no firewall and there is no vendor file for 2636, so
        // classify returns false.
        assertFalse(classifier.classify(device(2636, "printer", 64, 0), (oids, type) -> false));
    }

    @Test
    void aCustomOverrideReplacesTheVendorRules() throws IOException {
        DeviceClassifier classifier = classifier(true);
        SnmpDevice.Builder nexus = device(9, "Cisco NX-OS", 2, 24);
        assertTrue(classifier.classify(nexus, OIDS));
        // the supplemental reference went with the overridden file
        assertEquals("Nexus", nexus.getGroup());

        SnmpDevice.Builder catalyst = device(9, "Cisco IOS Software", 2, 24);
        // With the vendor rules replaced and services 2 & 4 = 0, no rule matches this IOS device.
        assertFalse(classifier.classify(catalyst, OIDS));
    }
}
