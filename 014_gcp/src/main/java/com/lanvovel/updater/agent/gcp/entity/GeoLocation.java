/*
 * Plain mutable holder for a flow's remote location, read and written only through its getters and
 * setters; strings never set stay null.
 */
package com.lanvovel.updater.agent.gcp.entity;

/**
 * Location of the remote side of a flow, as the flow log's src_location or dest_location gives it.
 */
public class GeoLocation {

    private String continent;
    private String country;
    private String region;
    private String city;
    /**
     * Stored as a primitive int, so an ASN that was never set reads as 0.
     */
    private int asn;

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getAsn() {
        return asn;
    }

    public void setAsn(int asn) {
        this.asn = asn;
    }
}
