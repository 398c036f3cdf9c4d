/*
 * Collects connection settings through bean-style setters and turns them into a Configuration on
 * each getConfiguration call. Key store, trust store and custom CA certificate settings each
 * become an X509Configuration only when their file and required passwords are set; otherwise null
 * is passed on. Every call builds a new Configuration, which validates the UID and reads
 * updater.properties again, so the setters must run before getConfiguration.
 */
package com.lanvovel.updater.config;

import com.lanvovel.client.config.X509Configuration;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationFactory implements IConfigurationFactory {

    /**
     * Required: Configuration throws IllegalArgumentException when it is empty or longer than the
     * allowed UID length.
     */
    private String uid;
    private URI controllerUri;
    /**
     * May stay unset; Configuration then uses UPDATER_USER.
     */
    private String userName;
    private String password;
    private String keystoreFile;
    private String keystoreType;
    private String keystorePass;
    private String keyPass;
    private String keyAlgorithm;
    private String truststoreFile;
    private String truststoreType;
    private String truststorePass;
    private String truststoreAlgorithm;
    private String cacertsFile;
    private String cacertsType;
    private String cacertsPass;
    private String cacertsAlgorithm;
    /**
     * Passed through to ClientConfig.
     */
    private boolean enableClientLogging;

    @Override
    public IConfiguration getConfiguration() throws IOException {
        X509Configuration x509Conf;
        // A client key store needs the file, the store password and the key password; missing any
        // one yields no key configuration at all, while type and algorithm are passed as set, null
        // included.
        if (!StringUtils.isEmpty(keystoreFile) && !StringUtils.isEmpty(keystorePass)
                && !StringUtils.isEmpty(keyPass)) {
            x509Conf = new X509Configuration(keystoreFile, keystoreType, keystorePass, keyPass, keyAlgorithm);
        } else {
            x509Conf = null;
        }
        X509Configuration x509TrustConf;
        // Trust store and custom CA store need only the file and store password; the key password
        // argument is null for both.
        if (!StringUtils.isEmpty(truststoreFile) && !StringUtils.isEmpty(truststorePass)) {
            x509TrustConf = new X509Configuration(truststoreFile, truststoreType,
                    truststorePass, null, truststoreAlgorithm);
        } else {
            x509TrustConf = null;
        }

        X509Configuration customCacerts;
        if (!StringUtils.isEmpty(cacertsFile) && !StringUtils.isEmpty(cacertsPass)) {
            customCacerts = new X509Configuration(cacertsFile, cacertsType, cacertsPass, null, cacertsAlgorithm);
        } else {
            customCacerts = null;
        }

        // Any of the three X509 configurations may be null here.
        return new Configuration(uid, controllerUri, userName, password,
                x509Conf, x509TrustConf, customCacerts, enableClientLogging);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setControllerUri(URI controllerUri) {
        this.controllerUri = controllerUri;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public void setKeystorePass(String keystorePass) {
        this.keystorePass = keystorePass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public void setTruststoreFile(String truststoreFile) {
        this.truststoreFile = truststoreFile;
    }

    public void setTruststoreType(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    public void setTruststorePass(String truststorePass) {
        this.truststorePass = truststorePass;
    }

    public void setTruststoreAlgorithm(String truststoreAlgorithm) {
        this.truststoreAlgorithm = truststoreAlgorithm;
    }

    public void setCacertsFile(String cacertsFile) {
        this.cacertsFile = cacertsFile;
    }

    public void setCacertsType(String cacertsType) {
        this.cacertsType = cacertsType;
    }

    public void setCacertsPass(String cacertsPass) {
        this.cacertsPass = cacertsPass;
    }

    public void setCacertsAlgorithm(String cacertsAlgorithm) {
        this.cacertsAlgorithm = cacertsAlgorithm;
    }

    public void setEnableClientLogging(boolean enableClientLogging) {
        this.enableClientLogging = enableClientLogging;
    }

}
