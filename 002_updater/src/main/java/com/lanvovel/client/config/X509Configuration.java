package com.lanvovel.client.config;

import java.security.KeyStore;

import org.apache.commons.lang3.StringUtils;

/**
 * A key or trust store file with its type, passwords and key manager algorithm.
 */
public class X509Configuration {

    private final String keystoreFile;
    private final String keystoreType;
    private final String keystorePass;
    private final String keyPass;
    private final String algorithm;

    public X509Configuration(String keystoreFile, String keystoreType, String keystorePass, String keyPass,
            String algorithm) {
        this.keystoreFile = keystoreFile;
        this.keystoreType = keystoreType;
        this.keystorePass = keystorePass;
        this.keyPass = keyPass;
        this.algorithm = algorithm;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    /**
     * The JVM's default type (PKCS12) when none is given.
     */
    public String getKeystoreType() {
        return StringUtils.isNotEmpty(keystoreType) ? keystoreType : KeyStore.getDefaultType();
    }

    public char[] getKeystorePass() {
        return keystorePass != null ? keystorePass.toCharArray() : null;
    }

    public char[] getKeyPass() {
        return keyPass != null ? keyPass.toCharArray() : getKeystorePass();
    }

    /**
     * The key or trust manager algorithm; null (the JVM's default) when none is given.
     */
    public String getAlgorithm() {
        return StringUtils.defaultIfEmpty(algorithm, null);
    }
}
