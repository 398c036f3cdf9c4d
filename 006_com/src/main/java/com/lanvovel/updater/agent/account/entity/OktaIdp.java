/*
 * Identity provider for an Okta organization, holding its URL, API token and timeout. The token is
 * kept as UTF-8 bytes and decoded again on each getToken call. Equality and the cached hash
 * include those bytes, while toString leaves the token out.
 */
package com.lanvovel.updater.agent.account.entity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class OktaIdp implements IdentityProvider {
    private static final String DEFAULT_NAME = "Okta";

    private final String name;
    private final String orgUrl;
    private final byte[] token;
    private final long timeoutMillis;
    private int hash;

    public OktaIdp(String name, String orgUrl, String token, long timeoutMillis) {
        // A null or empty name becomes the default name. A null token fails here with a
        // NullPointerException.
        this.name = StringUtils.defaultIfEmpty(name, DEFAULT_NAME);
        this.orgUrl = orgUrl;
        this.token = token.getBytes(StandardCharsets.UTF_8);
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public String getToken() {
        return new String(token, StandardCharsets.UTF_8);
    }

    @Override
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return "OktaIdp{" +
                "name='" + name + '\'' +
                ", orgUrl='" + orgUrl + '\'' +
                ", timeoutMillis=" + timeoutMillis +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OktaIdp oktaIdp = (OktaIdp) o;
        return timeoutMillis == oktaIdp.timeoutMillis
                && name.equals(oktaIdp.name)
                && orgUrl.equals(oktaIdp.orgUrl)
                && Arrays.equals(token, oktaIdp.token);
    }

    @Override
    public int hashCode() {
        // Computed once and cached, with the token bytes folded in using the usual 31 multiplier.
        // A result of zero is recomputed on every call.
        int h = hash;
        if (h == 0) {
            h = Objects.hash(name, orgUrl, timeoutMillis);
            hash = h = 31 * h + Arrays.hashCode(token);
        }
        return h;
    }

}
