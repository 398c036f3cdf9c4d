/*
 * Immutable asn:value pair of a regular community, compared and hashed on both fields; toString
 * joins the two numbers with a colon, so asn 65000 and value 100 give 65000:100.
 */
package com.lanvovel.updater.agent.bgp.entity;

public class RegularCommunity {

    private final int asn;
    private final int value;

    public RegularCommunity(int asn, int value) {
        this.asn = asn;
        this.value = value;
    }

    public int getAsn() {
        return asn;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return asn + ":" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegularCommunity that = (RegularCommunity) o;

        return asn == that.asn && value == that.value;
    }

    @Override
    public int hashCode() {
        int result = asn;
        result = 31 * result + value;
        return result;
    }
}
