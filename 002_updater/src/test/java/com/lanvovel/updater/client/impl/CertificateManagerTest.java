/*
 * Runs a CertificateManager on a PKCS12 store in a temporary directory, which it finds through a
 * faked configuration's getCustomCacerts. Certificates are made by running the JDK's keytool: a
 * fresh EC key pair per name, exported as PEM. One store goes through an empty listing, a save, a
 * reload by a second manager, refusals of a duplicate certificate and of a taken alias, and a
 * delete.
 */
package com.lanvovel.updater.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.config.IConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The custom CA store: certificates uploaded, listed and deleted by alias.
 */
class CertificateManagerTest {

    @TempDir
    Path dir;

    /**
     * Runs keytool twice on a per-name store. The first run generates a key pair with subject
     * CN=name valid for 30 days; the second exports its certificate in RFC (PEM) form, whose bytes
     * are returned. A run that does not exit with 0 fails the test.
     */
    private byte[] certificate(String name) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Path store = dir.resolve(name + ".p12");
        Path pem = dir.resolve(name + ".pem");
        for (List<String> args : List.of(
                List.of("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-validity", "30"),
                List.of("-exportcert", "-rfc", "-alias", name, "-file", pem.toString()))) {
            List<String> cmd = new ArrayList<>(List.of(keytool));
            cmd.addAll(args);
            cmd.addAll(List.of("-keystore", store.toString(), "-storepass", "changeit", "-storetype", "PKCS12"));
            assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        return Files.readAllBytes(pem);
    }

    @Test
    void certificatesAreSavedListedAndDeleted() throws Exception {
        Path cacerts = dir.resolve("cacerts.p12");
        // The store file does not exist yet, and the first listing is still empty.
        X509Configuration conf = new X509Configuration(cacerts.toString(), "PKCS12", "changeit", null, null);
        IConfiguration config = Fakes.fake(IConfiguration.class, new CopyOnWriteArrayList<>(),
                Map.of("getCustomCacerts", args -> conf));
        CertificateManager manager = new CertificateManager(config);
        assertEquals(List.of(), manager.listCertificates());
        byte[] ca1 = certificate("ca1");

        Collection<CertificateInfo> added = manager.saveCertificate("ca1", new ByteArrayInputStream(ca1),
                (alias, sha1) -> { });
        CertificateInfo info = added.iterator().next();
        assertEquals("CN=ca1", info.getSubjectDN());
        // A SHA-1 digest is 20 bytes, shown as 40 hex digits joined by 19 colons: 59 characters.
        assertEquals(59, info.getSha1().length());
        // The saved store must be readable and writable by its owner only; this check needs a
        // POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(cacerts)));
        // a new manager reads the saved store
        assertEquals(List.of("ca1"), new CertificateManager(config).listCertificates().stream()
                .map(CertificateInfo::getAlias).toList());

        List<String> duplicates = new ArrayList<>();
        assertThrows(IllegalArgumentException.class, () -> manager.saveCertificate("again",
                new ByteArrayInputStream(ca1), (alias, sha1) -> duplicates.add(alias + " " + sha1)));
        assertEquals(List.of("ca1 " + info.getSha1()), duplicates);
        IllegalArgumentException taken = assertThrows(IllegalArgumentException.class, () -> manager
                .saveCertificate("ca1", new ByteArrayInputStream(certificate("ca2")), (alias, sha1) -> { }));
        assertTrue(taken.getMessage().contains("already exists"));

        manager.deleteCertificate("ca1");
        assertEquals(List.of(), manager.listCertificates());
    }
}
