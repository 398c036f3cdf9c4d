/*
 * Per-connection record that several threads share: the identity provider that last reported the
 * connection and the time it was last seen. The provider is a volatile reference, and the time is
 * an AtomicLong so that callers can move it with compare-and-set.
 */
package com.lanvovel.updater.agent.account.entity;

import java.util.concurrent.atomic.AtomicLong;

public class WConnectionProperties<IDP extends IdentityProvider> {
    protected volatile IDP idp;
    protected final AtomicLong timeMillis;

    public WConnectionProperties(IDP idp, long timeMillis) {
        this.idp = idp;
        this.timeMillis = new AtomicLong(timeMillis);
    }

    public IDP getIdp() {
        return this.idp;
    }

    public void setIdp(IDP idp) {
        this.idp = idp;
    }

    public long getTimeMillis() {
        return this.timeMillis.get();
    }

    /**
     * Returns false when another thread changed the time first, so callers must re-read it and
     * retry.
     */
    public boolean compareAndSetTimeMillis(long expectedValue, long newValue) {
        return this.timeMillis.compareAndSet(expectedValue, newValue);
    }

    public String toString() {
        return "WConnectionProperties{idp=" + this.idp + ", timeMillis=" + this.timeMillis + '}';
    }
}
