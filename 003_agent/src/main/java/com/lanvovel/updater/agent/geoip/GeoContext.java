/*
 * Holds the latest country and city CSV text in volatile static fields, so a value set on one
 * thread is visible to readers on another.
 */
package com.lanvovel.updater.agent.geoip;

final class GeoContext {

    private static volatile String geoCountryCsv;

    private static volatile String geoCityCsv;

    public static String getGeoCountryCsv() {
        return geoCountryCsv;
    }

    public static void setGeoCountryCsv(String geoCountryCsv) {
        GeoContext.geoCountryCsv = geoCountryCsv;
    }

    public static String getGeoCityCsv() {
        return geoCityCsv;
    }

    public static void setGeoCityCsv(String geoCityCsv) {
        GeoContext.geoCityCsv = geoCityCsv;
    }
}
