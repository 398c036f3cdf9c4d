/*
 * Writes a small enterprise-numbers registry into a temp directory and runs
 * PrivateEnterpriseNumbersAgent's main on it in a separate JVM. That JVM uses the same class path
 * and has the temp directory as its working directory. The test then checks the PEN.csv it leaves
 * there.
 */
package com.lanvovel.updater.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PEN list command, run as a user runs it, on the IANA-layout sample the part ships.
 */
class PrivateEnterpriseNumbersAgentTest {

    @TempDir
    Path dir;

    @Test
    void writesNumberOrganizationRowsToPenCsv() throws Exception {
        Path registry = dir.resolve("enterprise-numbers.txt");
        Files.writeString(registry, """
                PRIVATE ENTERPRISE NUMBERS (excerpt)

                0
                  Reserved
                    Someone
                      someone&example.org
                2636
                  Juniper Networks, Inc.
                    Contact
                9
                  ciscoSystems
                """);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PrivateEnterpriseNumbersAgent.class.getName(),
                registry.toUri().toString()).directory(dir.toFile()).inheritIO().start();
        // If the process is still running after 60 seconds, exitValue throws
        // IllegalThreadStateException and the test fails.
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue());
        // Rows keep the file's order and take only the line after each number; a name containing a
        // comma is quoted.
        assertEquals("0,Reserved\n2636,\"Juniper Networks, Inc.\"\n9,ciscoSystems\n",
                Files.readString(dir.resolve("PEN.csv")));
    }
}
