/*
 * Minimal identity provider with only a name and a timeout, both fixed at construction; toString
 * returns just the name.
 */
package com.lanvovel.updater.agent.account.entity;

public class DCIdp implements IdentityProvider {
    private final String name;
    private final long timeoutMillis;

    public DCIdp(String name, long timeoutMillis) {
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String toString() {
        return name;
    }

}
