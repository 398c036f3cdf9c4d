package com.lanvovel.nf2sl.service.util;

import java.util.regex.Pattern;

/**
 * Checks of values the controller sends.
 */
public final class ValidationUtils {

    /**
     * Labels of 1 to 63 letters, digits and inner hyphens, joined by dots, with an optional
     * trailing dot.
     */
    private static final Pattern DOMAIN_NAME =
            Pattern.compile("(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.?");

    private ValidationUtils() {
    }

    public static boolean isValidDomainName(String name) {
        return name != null && name.length() <= 253 && DOMAIN_NAME.matcher(name).matches();
    }
}
