package com.lanvovel.nf2sl.data.dto;

import java.util.Comparator;

/**
 * Orders data records by their values, column by column; a missing value comes first.
 */
public class DataRecordValuesComparator implements Comparator<DataRecordDto> {

    private static final Comparator<String> VALUES = Comparator.nullsFirst(Comparator.naturalOrder());

    @Override
    public int compare(DataRecordDto r1, DataRecordDto r2) {
        String[] v1 = r1.getStringValues();
        String[] v2 = r2.getStringValues();
        for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
            int c = VALUES.compare(v1[i], v2[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(v1.length, v2.length);
    }
}
