package com.lanvovel.updater.agent.account.okta;

import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;

/**
 * An Okta connection's state, with the Okta id of its account: the account-wide events
 * (session clear, deactivate, suspend) name the account by that id.
 */
public class OktaConnectionProperties extends WConnectionProperties<OktaIdp> {
    private volatile String accountId;

    public OktaConnectionProperties(OktaIdp idp, long timeMillis) {
        super(idp, timeMillis);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String toString() {
        return "OktaConnectionProperties{idp=" + idp + ", timeMillis=" + timeMillis + ", accountId=" + accountId + '}';
    }
}
