/*
 * Normalizes addresses through AgentUtils.formatAddress and filters out a configured set of
 * excluded addresses, returning null for an excluded one. Exclusions are stored in formatted form,
 * or lowercased when formatting rejects them, and format checks an address in the same two forms.
 */
package com.lanvovel.updater.agent.account.entity;

import com.lanvovel.updater.agent.account.AgentUtils;

import java.util.HashSet;
import java.util.Set;

public class AddressFormatter {
    private final Set<String> excludeAddresses = new HashSet<>();

    /**
     * With no exclusions, formatting errors propagate directly. In the catch block, address still
     * holds the raw input, so an address that cannot be formatted is matched in lowercase and the
     * error is rethrown only if it is not excluded.
     */
    public String format(String address) {
        if (excludeAddresses.isEmpty()) {
            return AgentUtils.formatAddress(address);
        }
        try {
            address = AgentUtils.formatAddress(address);
            return excludeAddresses.contains(address) ? null : address;
        } catch (IllegalArgumentException e) {
            if (excludeAddresses.contains(address.toLowerCase())) {
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Exact match against the stored entries with no formatting, so callers must pass already
     * formatted or lowercased text.
     */
    public boolean contains(String address) {
        return excludeAddresses.contains(address);
    }

    public void exclude(String address) {
        try {
            address = AgentUtils.formatAddress(address);
            if (address != null) {
                excludeAddresses.add(address);
            }
        } catch (IllegalArgumentException e) {
            excludeAddresses.add(address.toLowerCase());
        }
    }

    public int excludeSize() {
        return excludeAddresses.size();
    }

    @Override
    public String toString() {
        return excludeAddresses.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddressFormatter that = (AddressFormatter) o;
        return excludeAddresses.equals(that.excludeAddresses);
    }

    @Override
    public int hashCode() {
        return excludeAddresses.hashCode();
    }
}
