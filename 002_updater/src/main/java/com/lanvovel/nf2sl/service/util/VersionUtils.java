package com.lanvovel.nf2sl.service.util;

public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Compares dotted numeric versions part by part; a missing part counts as 0, so "2.1" equals
     * "2.1.0".
     *
     * @return negative, zero or positive as v1 is lower than, equal to or higher than v2
     * @throws NumberFormatException when a part is not a number
     */
    public static int compareVersions(String v1, String v2) {
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? Long.parseLong(p1[i]) : 0;
            long n2 = i < p2.length ? Long.parseLong(p2[i]) : 0;
            if (n1 != n2) {
                return Long.compare(n1, n2);
            }
        }
        return 0;
    }
}
