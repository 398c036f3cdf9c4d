package com.lanvovel.nf2sl.service.util;

/**
 * An updater registers on its primary controller with its own uid, and on the NFO peers with a
 * shared uid derived from it.
 */
public final class UpdaterUidUtils {

    private static final int MAX_UID_LENGTH = 64;
    private static final String SHARED_SUFFIX = "-shared";

    private UpdaterUidUtils() {
    }

    /**
     * The longest primary uid whose shared form still fits the uid length.
     */
    public static int maxPrimaryUidLength() {
        return MAX_UID_LENGTH - SHARED_SUFFIX.length();
    }

    public static String sharedUid(String uid) {
        return uid + SHARED_SUFFIX;
    }
}
