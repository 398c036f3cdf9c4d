/*
 * Per-address summary built by AccountRecordCollection: the total account count plus joined lists
 * of identity provider names and account names.
 */
package com.lanvovel.updater.agent.account.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class IPRecord {
    private final String address;

    private final int totalAccounts;

    /**
     * Backed by a LinkedHashSet, so repeated provider names are dropped and first-seen order is
     * kept. Account names use a list and keep repeats.
     */
    private final StringJoiner idpNames = new StringJoiner(new LinkedHashSet<>());

    private final StringJoiner accountNames = new StringJoiner(new ArrayList<>(5));

    private String idpNamesStr;

    private String accNamesStr;

    public IPRecord(String address, int totalAccounts) {
        this.address = address;
        this.totalAccounts = totalAccounts;
    }

    public String getAddress() {
        return address;
    }

    public int getTotalAccounts() {
        return totalAccounts;
    }

    /**
     * The joined string is cached on first read, so names added afterwards no longer appear. Add
     * all names before calling either getter.
     */
    public String getIdpNames() {
        if (idpNamesStr == null) {
            idpNamesStr = idpNames.toString();
        }
        return idpNamesStr;
    }

    public String getAccountNames() {
        if (accNamesStr == null) {
            accNamesStr = accountNames.toString();
        }
        return accNamesStr;
    }

    public void addIdpName(String name) {
        idpNames.add(name);
    }

    public void addAccountName(String name) {
        accountNames.add(name);
    }

}
