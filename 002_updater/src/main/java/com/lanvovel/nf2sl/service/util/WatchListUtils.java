package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;

import java.util.Arrays;
import java.util.List;

public final class WatchListUtils {

    private WatchListUtils() {
    }

    /**
     * Checks the requested watch lists against the agent's and tells whether their records
     * change. A list without records (null data set or records) keeps the agent's records.
     *
     * @param context reserved, callers pass null
     * @throws IllegalArgumentException for a watch list the agent doesn't have
     */
    public static boolean validateWatchLists(List<WatchListDto> current, List<WatchListDto> updated, Object context) {
        if (updated == null) {
            return false;
        }
        boolean changed = false;
        for (WatchListDto wl : updated) {
            WatchListDto cur = find(current, wl.getId());
            if (cur == null) {
                throw new IllegalArgumentException("Unknown watch list: " + wl.getId() + " " + wl.getName());
            }
            List<DataRecordDto> records = records(wl.getDataSet());
            if (records != null && !sameRecords(records(cur.getDataSet()), records)) {
                changed = true;
            }
        }
        return changed;
    }

    private static WatchListDto find(List<WatchListDto> lists, int id) {
        if (lists != null) {
            for (WatchListDto wl : lists) {
                if (wl.getId() == id) {
                    return wl;
                }
            }
        }
        return null;
    }

    private static List<DataRecordDto> records(DataSetDto ds) {
        return ds != null ? ds.getDataRecords() : null;
    }

    private static boolean sameRecords(List<DataRecordDto> a, List<DataRecordDto> b) {
        if (a == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i).getStringValues(), b.get(i).getStringValues())) {
                return false;
            }
        }
        return true;
    }
}
