/*
 * Manages a custom trust store of CA certificates named in the updater configuration. It loads the
 * store at startup, lists, adds and deletes certificate entries, writes each change back to the
 * keystore file and reinstalls the default SSL context from the result. The cached KeyStore
 * mirrors the last store loaded or written. The public methods are synchronized, so file writes
 * and cache updates do not interleave.
 */
package com.lanvovel.updater.client.impl;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.PathUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;
import com.lanvovel.updater.client.ICertificateManager;
import com.lanvovel.updater.config.IConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateManager implements ICertificateManager {

    protected final Log log = LogFactory.getLog(CertificateManager.class);

    private final IConfiguration config;
    /**
     * This stays null when cacerts is unconfigured, the store is empty or unreadable at startup,
     * or initialisation failed. It is set once a save succeeds.
     */
    private KeyStore ks;

    public CertificateManager(IConfiguration config) {
        this.config = config;
        if (config.getCustomCacerts() != null) {
            try {
                log.info("Initialising custom cacerts: " + config.getCustomCacerts().getKeystoreFile());
                KeyStore ks = SSLUtils.readKeyStore(config.getCustomCacerts());
                // An empty or missing store is not kept, so the default SSL context is left
                // untouched until a certificate is added.
                if (ks != null && ks.size() > 0) {
                    this.ks = ks;
                    updateDefaultSslContext();
                } else {
                    log.info("cacerts file not found");
                }
            } catch (Throwable e) {
                log.error("Custom cacerts init failed", e);
            }
        } else {
            log.info("Custom cacerts not configured");
        }
    }

    @Override
    public synchronized List<CertificateInfo> listCertificates() throws KeyStoreException {
        // Listing reads the cached store, not the file, so it reflects startup or the last
        // successful save.
        if (ks == null) {
            return Collections.emptyList();
        }
        List<CertificateInfo> certs = new ArrayList<>(ks.size());
        for (String alias : Collections.list(ks.aliases())) {
            // Key entries and non-X.509 certificates are skipped, so the result can be shorter
            // than the store's size.
            if (ks.isCertificateEntry(alias)) {
                Certificate crt = ks.getCertificate(alias);
                if (crt instanceof X509Certificate) {
                    certs.add(toCertificateInfo(alias, (X509Certificate) crt));
                }
            }
        }
        return certs;
    }

    @Override
    public synchronized Collection<CertificateInfo> saveCertificate(String alias, InputStream certInput, BiConsumer<String, String> onDuplicate) throws GeneralSecurityException, IOException {
        assertConfigured();
        X509Configuration cacertsConf = config.getCustomCacerts();
        log.debug("About to add certificate: " + alias);
        File trustStoreFile = new File(cacertsConf.getKeystoreFile());
        KeyStore ks;
        // A missing file starts a new empty store of the configured type. An existing file that
        // cannot be read is an error and is not overwritten.
        if (trustStoreFile.isFile()) {
            ks = SSLUtils.readKeyStore(cacertsConf);
            if (ks == null) {
                throw new NfiException("cacerts file not found");
            }
        } else {
            ks = KeyStore.getInstance(cacertsConf.getKeystoreType());
            ks.load(null, null);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certs = cf.generateCertificates(certInput);
        if (CollectionUtils.isEmpty(certs)) {
            throw new IllegalArgumentException("Empty certificate chain");
        }
        List<CertificateInfo> certsAdded = new ArrayList<>(certs.size());
        int i = 0;
        for (Certificate crt : certs) {
            // The counter advances only for added certificates, so suffixes stay contiguous. For
            // example, in a three-certificate chain whose second entry is already stored, the
            // first becomes alias, the second is reported as a duplicate and the third becomes
            // alias-1.
            String name = i > 0 ? (alias + "-" + i) : alias;
            // Throwing here writes nothing, because saving happens only after the loop. Entries
            // added earlier in this call are discarded with the local store.
            if (ks.containsAlias(name)) {
                throw new IllegalArgumentException("Alias \"" + name +
                        "\" already exists. Please use another alias or remove the certificate from the keystore.");
            }
            String prevAlias = ks.getCertificateAlias(crt);
            if (prevAlias == null) {
                ks.setCertificateEntry(name, crt);
                // A non-X.509 certificate is still stored and counted, but it does not appear in
                // the returned list.
                if (crt instanceof X509Certificate) {
                    certsAdded.add(toCertificateInfo(name, (X509Certificate) crt));
                } else {
                    log.error("Invalid certificate type: " + crt.getClass());
                }
                i++;
            } else {
                // A certificate already stored under any alias is not added again. The callback
                // receives its existing alias and SHA-1 fingerprint.
                onDuplicate.accept(prevAlias, sha1(crt));
            }
        }
        // If every certificate was a duplicate, the call fails after the callbacks have run, and
        // nothing is written.
        if (i == 0) {
            throw new IllegalArgumentException("Duplicate certificate");
        }
        saveKeystore(ks);
        log.debug(i + " certificates added, updating ssl context");
        updateDefaultSslContext();
        return certsAdded;
    }

    @Override
    public synchronized void deleteCertificate(String alias) throws GeneralSecurityException, IOException {
        assertConfigured();
        // Deletion starts from the file rather than the cache, so it applies to what is on disk.
        KeyStore ks = SSLUtils.readKeyStore(config.getCustomCacerts());
        if (ks != null) {
            ks.deleteEntry(alias);
            saveKeystore(ks);
            log.debug(alias + " certificate deleted, updating ssl context");
            updateDefaultSslContext();
        } else {
            throw new CertificateException("cacerts file not found");
        }
    }

    private void saveKeystore(KeyStore ks) throws GeneralSecurityException, IOException {
        File trustStoreFile = new File(config.getCustomCacerts().getKeystoreFile());
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            ks.store(out, config.getCustomCacerts().getKeystorePass());
        }
        // The cache is replaced only after the file write succeeds, which keeps listings in step
        // with disk.
        this.ks = ks;
        PathUtils.setOwnerRW(trustStoreFile.toPath(), log);
    }

    private void updateDefaultSslContext() throws GeneralSecurityException {
        SSLUtils.configureDefaultSslContext(ks, config.getCustomCacerts());
    }

    private CertificateInfo toCertificateInfo(String alias, X509Certificate cert) {
        CertificateInfo info = new CertificateInfo();
        info.setAlias(alias);
        info.setSubjectDN(cert.getSubjectDN().toString());
        info.setIssuerDN(cert.getIssuerDN().toString());
        info.setNotBefore(cert.getNotBefore());
        info.setNotAfter(cert.getNotAfter());
        info.setSha1(sha1(cert));
        return info;
    }

    private String sha1(Certificate cert) {
        try {
            return SSLUtils.sha1(cert);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            log.warn("X509 certificate sha-1 failed", e);
            // A fingerprint failure does not abort listing or adding; the placeholder is reported
            // instead.
            return "na";
        }
    }

    private void assertConfigured() {
        if (config.getCustomCacerts() == null) {
            throw new NfiException("Custom cacerts is not defined");
        }
    }
}
