/*
 * Common contract for identity sources: a display name and a timeout in milliseconds.
 */
package com.lanvovel.updater.agent.account.entity;

public interface IdentityProvider {

    String getName();

    long getTimeoutMillis();

}
