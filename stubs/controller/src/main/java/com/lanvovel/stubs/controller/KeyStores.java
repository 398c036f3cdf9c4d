/*
 * Stand-in for the controller (NFO), not the real one: creates its TLS key store with the JDK's
 * keytool when missing, puts its certificate in the trust store the updater uses, and builds the
 * server TLS context (TLSv1.2 only).
 */
package com.lanvovel.stubs.controller;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

final class KeyStores {

    static final String KEY_ALIAS = "controller";

    private KeyStores() {
    }

    /**
     * Creates the PKCS12 key store (RSA 2048, CN and SAN 127.0.0.1/localhost) when the file is
     * missing. With a trust store, its certificate is put there under the key store's file name
     * (controller.p12 gives alias "controller"), so a controller and a peer can share one.
     */
    static void ensure(Path keystore, String pass, Path truststore) throws IOException, GeneralSecurityException {
        if (!Files.exists(keystore)) {
            if (keystore.toAbsolutePath().getParent() != null) {
                Files.createDirectories(keystore.toAbsolutePath().getParent());
            }
            keytool("-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", pass, "-keypass", pass);
            System.out.println("Created key store " + keystore);
        }
        if (truststore == null) {
            return;
        }
        Certificate cert = load(keystore, pass).getCertificate(KEY_ALIAS);
        if (cert == null) {
            throw new GeneralSecurityException("No certificate with alias " + KEY_ALIAS + " in " + keystore);
        }
        String alias = keystore.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        KeyStore trust;
        if (Files.exists(truststore)) {
            trust = load(truststore, pass);
        } else {
            trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
        }
        if (!cert.equals(trust.getCertificate(alias))) {
            trust.setCertificateEntry(alias, cert);
            try (OutputStream out = Files.newOutputStream(truststore)) {
                trust.store(out, pass.toCharArray());
            }
            System.out.println("Trust store " + truststore + " now trusts " + keystore + " (alias " + alias + ")");
        }
    }

    static SslContext serverContext(Path keystore, String pass) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keystore, pass), pass.toCharArray());
        return SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK).protocols("TLSv1.2").build();
    }

    private static KeyStore load(Path file, String pass) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
