/*
 * Static TLS helpers: loading a key store from a configured file, picking the X509 trust manager
 * for a store, installing a JVM-wide default context that trusts the JVM's CA certificates and a
 * custom store together, and computing SHA-1 certificate fingerprints. NfiClient uses readKeyStore
 * and trustManager to build its own context.
 */
package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLUtils {

    private SSLUtils() {
    }

    /**
     * @return the loaded store, or null when its file doesn't exist
     */
    public static KeyStore readKeyStore(X509Configuration conf) throws GeneralSecurityException, IOException {
        File file = new File(conf.getKeystoreFile());
        // A missing file is not an error here; the caller decides what to do with null.
        if (!file.isFile()) {
            return null;
        }
        KeyStore ks = KeyStore.getInstance(conf.getKeystoreType());
        try (InputStream in = new FileInputStream(file)) {
            // A null password loads the store without checking its integrity.
            ks.load(in, conf.getKeystorePass());
        }
        return ks;
    }

    /**
     * Makes the JVM's default SSL context (and the HTTPS connections' default socket factory)
     * trust the certificates of the given store besides the JVM's own CA certificates.
     */
    public static void configureDefaultSslContext(KeyStore customCerts, X509Configuration conf)
            throws GeneralSecurityException {
        X509TrustManager jvmTrust = trustManager(null, null);
        // An empty or null custom store is left out, and the JVM's trust manager is used alone.
        X509TrustManager customTrust = customCerts != null && customCerts.size() > 0
                ? trustManager(customCerts, conf.getAlgorithm()) : null;
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {customTrust == null ? jvmTrust : new EitherTrustManager(jvmTrust, customTrust)},
                null);
        // Affects every later SSLContext.getDefault call and every new HTTPS connection in the
        // JVM, including NfiClient contexts built with no store configured.
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /**
     * The X509 trust manager of the store; a null store means the JVM's CA certificates, a null or
     * empty algorithm the JVM's default one.
     */
    public static X509TrustManager trustManager(KeyStore ks, String algorithm) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                algorithm != null && !algorithm.isEmpty() ? algorithm : TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory load the JVM's default CA certificates.
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509) {
                return x509;
            }
        }
        // Reached only when the factory returns no X509 trust manager.
        throw new GeneralSecurityException("No X509 trust manager");
    }

    /**
     * Upper-case hex SHA-1 fingerprint, bytes separated by colons.
     */
    public static String sha1(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        // A SHA-1 digest is 20 bytes, so the result is 59 characters: 40 hex digits and 19 colons.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // For a byte, %X prints its unsigned value, so -1 becomes FF rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Trusts a server that either trust manager trusts.
     */
    private record EitherTrustManager(X509TrustManager first, X509TrustManager second) implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // If the first manager rejects the chain, its exception is dropped and the second
                // manager decides; the second's exception is the one that propagates.
                first.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                second.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                first.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                second.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] a = first.getAcceptedIssuers();
            X509Certificate[] b = second.getAcceptedIssuers();
            // The first manager's issuers come first, followed by the second's, with duplicates
            // kept.
            X509Certificate[] all = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }
    }
}
