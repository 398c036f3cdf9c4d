/*
 * Loads TLS key material from PEM files and describes certificates for logs. readPemPrivateKey
 * reads the first PEM object, decrypts it when it is an encrypted key pair or encrypted PKCS#8,
 * then converts the resulting key pair or key info with Bouncy Castle's JCA converter. The
 * password check runs only on the encrypted branches, so plain keys need none. Certificates come
 * from the JDK X.509 CertificateFactory, and formatCert with sha1 builds a one-line summary ending
 * in a fingerprint.
 */
package com.lanvovel.nf2sl.service.util;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;

/**
 * PEM keys and certificates of the TLS listeners, and their description in logs.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * Reads a private key from a PEM file: PKCS#8, PKCS#8 encrypted, or a traditional OpenSSL key
     * pair, encrypted or not. The password is needed only for an encrypted key.
     */
    public static PrivateKey readPemPrivateKey(String file, char[] password) throws IOException, GeneralSecurityException {
        try (Reader r = Files.newBufferedReader(Path.of(file)); PEMParser parser = new PEMParser(r)) {
            // Only the first PEM object counts; a file whose first object is a certificate or any
            // other type ends in "no private key".
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            try {
                if (o instanceof PEMEncryptedKeyPair) {
                    // Decryption yields a PEMKeyPair, which the check further down converts.
                    o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password(file, password)));
                } else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                    // Decryption yields a PrivateKeyInfo, which the second check converts.
                    o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                            new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password(file, password)));
                }
            } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
                // Library decryption and setup failures are rewrapped with the file name, so
                // callers handle only GeneralSecurityException and IOException.
                throw new GeneralSecurityException(file + ": private key decryption failed", e);
            }
            if (o instanceof PEMKeyPair) {
                // A traditional OpenSSL key pair carries the public key too; only the private half
                // is returned.
                return converter.getKeyPair((PEMKeyPair) o).getPrivate();
            }
            if (o instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) o);
            }
            throw new GeneralSecurityException(file + ": no private key");
        }
    }

    /**
     * Reached only for an encrypted key, so a null password fails here with a message naming the
     * file.
     */
    private static char[] password(String file, char[] password) throws GeneralSecurityException {
        if (password == null) {
            throw new GeneralSecurityException(file + ": the private key is encrypted and no password is given");
        }
        return password;
    }

    /**
     * Reads every certificate of a PEM file.
     */
    public static Collection<X509Certificate> readPemCertificates(String file) throws IOException, GeneralSecurityException {
        List<X509Certificate> certs = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            // The factory reads every certificate in the stream; the cast holds because an X.509
            // factory produces X509Certificate objects.
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certs.add((X509Certificate) c);
            }
        }
        return certs;
    }

    /**
     * Reads the certificates of all the files; null or blank names are skipped.
     */
    public static Collection<X509Certificate> readPemCertificates(Collection<String> files) throws IOException, GeneralSecurityException {
        // Certificates keep file order; an error in any file aborts the whole read with that
        // file's exception.
        List<X509Certificate> certs = new ArrayList<>();
        if (files != null) {
            for (String f : files) {
                if (f != null && !f.isBlank()) {
                    certs.addAll(readPemCertificates(f));
                }
            }
        }
        return certs;
    }

    public static void formatCert(StringBuilder buf, X509Certificate cert) {
        // Principals print in the JDK's default form, the serial in hex, and the validity dates as
        // Instant text in UTC.
        buf.append("Subject: ").append(cert.getSubjectX500Principal().getName())
                .append(", Issuer: ").append(cert.getIssuerX500Principal().getName())
                .append(", Serial: ").append(cert.getSerialNumber().toString(16))
                .append(", Valid: ").append(cert.getNotBefore().toInstant()).append(" - ").append(cert.getNotAfter().toInstant());
        // A failed fingerprint does not abort the description; the exception's message takes the
        // hash's place.
        try {
            buf.append(", SHA1: ").append(sha1(cert));
        } catch (GeneralSecurityException e) {
            buf.append(", SHA1: ").append(e.getMessage());
        }
    }

    /**
     * The SHA-1 fingerprint of the certificate, as colon separated upper-case hex pairs.
     */
    public static String sha1(Certificate cert) throws GeneralSecurityException {
        // The digest covers the certificate's DER encoding.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        // The 20 SHA-1 bytes print as 20 upper-case hex pairs joined by 19 colons, 59 characters
        // in all.
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }
}
