package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.TmplFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CustomParamUtils {

    /**
     * The log4j level names, as the agents' "Log level" parameter offers them.
     */
    private static final String LOG_LEVELS = "OFF|FATAL|ERROR|WARN|INFO|DEBUG|TRACE|ALL";

    private CustomParamUtils() {
    }

    public static TmplFieldTypeDto buildLogLevelType() {
        return new TmplStringFieldTypeDto(null, LOG_LEVELS);
    }

    /**
     * Compares the requested parameter values with the current ones by parameter id.
     *
     * @param context reserved, callers pass null
     * @return true when a requested value differs from the current one, or names a parameter the
     *         agent doesn't have; false for a null request
     */
    public static boolean validateCustomParameters(List<CustomParameter> current, List<CustomParameter> updated,
            Object context) {
        if (updated == null) {
            return false;
        }
        Map<Integer, String> values = new HashMap<>();
        if (current != null) {
            current.forEach(p -> values.put(p.getId(), p.getValue()));
        }
        for (CustomParameter p : updated) {
            if (!values.containsKey(p.getId())
                    || !Objects.equals(emptyToNull(values.get(p.getId())), emptyToNull(p.getValue()))) {
                return true;
            }
        }
        return false;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
