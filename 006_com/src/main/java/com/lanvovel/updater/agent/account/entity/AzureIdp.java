/*
 * Identity provider for Microsoft Entra ID that holds a token credential and Graph settings built
 * by its nested builder. The builder first reads optional Properties for the authority host, Graph
 * endpoint and scopes. The private constructor then gets the credential from the builder:
 * client-secret auth when tenant, application and secret are all set, managed identity otherwise.
 * Only the SHA-256 hex hash of the secret is kept. That hash takes part in equals and hashCode, so
 * two instances with different secrets differ.
 */
package com.lanvovel.updater.agent.account.entity;

import com.azure.core.credential.TokenCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureIdp implements IdentityProvider {
    private static final Log log = LogFactory.getLog(AzureIdp.class);

    private static final String DEFAULT_NAME = "MicrosoftEntraID";

    private final String name;
    private final TokenCredential credential;
    private final String graphEndpoint;
    private final List<String> graphScopes;
    private final long timeoutMillis;
    private final String tenantId;
    private final String applicationId;
    private final String keyHash; // sha-256 hash
    /**
     * Cached hashCode, where zero means not yet computed.
     */
    private int hash;

    private AzureIdp(AzureIdpBuilder builder) {
        // A null or empty name falls back to the default name.
        name = StringUtils.defaultIfEmpty(builder.name, DEFAULT_NAME);
        credential = builder.credential();
        graphEndpoint = builder.graphEndpoint;
        graphScopes = builder.graphScopes;
        timeoutMillis = builder.timeoutMillis;
        tenantId = builder.tenantID;
        applicationId = builder.applicationID;
        // Hashed using the platform default charset. A null or empty secret gives a null hash.
        keyHash = StringUtils.isNotEmpty(builder.secretKey)
                ? Hashing.sha256().hashString(builder.secretKey, Charset.defaultCharset()).toString()
                : null;
    }

    @Override
    public String getName() {
        return name;
    }

    public TokenCredential getCredential() {
        return credential;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    public List<String> getGraphScopes() {
        return graphScopes;
    }

    @Override
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return "AzureIdp{" +
                "name='" + name + '\'' +
                ", tenantId=" + tenantId +
                ", appId=" + applicationId +
                ", timeoutMs=" + timeoutMillis +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AzureIdp azureIdp = (AzureIdp) o;
        // Compares timeout, name, tenant, application, key hash and Graph endpoint. The credential
        // and Graph scopes are left out, matching the fields hashCode uses.
        return timeoutMillis == azureIdp.timeoutMillis
                && name.equals(azureIdp.name)
                && Objects.equals(tenantId, azureIdp.tenantId)
                && Objects.equals(applicationId, azureIdp.applicationId)
                && Objects.equals(keyHash, azureIdp.keyHash)
                && Objects.equals(graphEndpoint, azureIdp.graphEndpoint);
    }

    @Override
    public int hashCode() {
        // Lazily computed from the same fields as equals. A computed value of zero is recomputed
        // on every call.
        int h = hash;
        if (h == 0) {
            hash = h = Objects.hash(name, tenantId, applicationId, keyHash, timeoutMillis, graphEndpoint);
        }
        return h;
    }

    public static AzureIdpBuilder builder() {
        return new AzureIdpBuilder();
    }

    public static class AzureIdpBuilder {
        private String name;
        private String tenantID;
        private String applicationID;
        private String secretKey;
        private long timeoutMillis;
        private String authEndpoint;
        private String graphEndpoint;
        private List<String> graphScopes;
        private Properties properties;

        public AzureIdpBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public AzureIdpBuilder setTenantID(String tenantID) {
            this.tenantID = tenantID;
            return this;
        }

        public AzureIdpBuilder setApplicationID(String applicationID) {
            this.applicationID = applicationID;
            return this;
        }

        public AzureIdpBuilder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public AzureIdpBuilder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public AzureIdpBuilder setProperties(Properties properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Properties must be read before the constructor runs, because the constructor calls
         * credential(), which uses the authority host read here.
         */
        public AzureIdp build() {
            readAzureProperties();
            return new AzureIdp(this);
        }

        /**
         * Tenant, application and secret must all be non-empty for the client-secret credential;
         * otherwise managed identity is used and none of them applies. The authority host falls
         * back to a fixed public endpoint when authURL is not set.
         */
        private TokenCredential credential() {
            if (!StringUtils.isEmpty(tenantID) && !StringUtils.isEmpty(applicationID) && !StringUtils.isEmpty(secretKey)) {
                log.info(name + ": use client secret credential");
                return new ClientSecretCredentialBuilder()
                        .clientSecret(secretKey)
                        .clientId(applicationID)
                        .tenantId(tenantID)
                        .authorityHost(authEndpoint == null ? "https://login.microsoftonline.com/" : authEndpoint)
                        .build();
            } else {
                log.info(name + ": use managed identity");
                return new ManagedIdentityCredentialBuilder().build();
            }
        }

        /**
         * Blank or whitespace-only values become null. Without Properties, the Graph endpoint and
         * scopes stay null.
         */
        private void readAzureProperties() {
            if (properties != null) {
                authEndpoint = StringUtils.trimToNull(properties.getProperty("authURL"));
                graphEndpoint = StringUtils.trimToNull(properties.getProperty("microsoftGraphEndpoint"));
                String graphScopes = StringUtils.trimToNull(properties.getProperty("microsoftGraphScopes"));

                if (authEndpoint != null) {
                    log.info(name + " authentication endpoint " + authEndpoint);
                }
                if (graphEndpoint != null) {
                    log.info(name + " graph endpoint: " + graphEndpoint);
                }
                if (graphScopes != null) {
                    log.info(name + " graph scopes: " + graphScopes);
                    // Splitting on commas drops empty tokens but does not trim, so "a,,b" gives
                    // two scopes and "a, b" keeps a leading space. List.of makes the result
                    // unmodifiable.
                    this.graphScopes = List.of(StringUtils.split(graphScopes, ','));
                }
            } else if (log.isDebugEnabled()) {
                log.debug(name + " properties not provided");
            }
        }
    }
}
