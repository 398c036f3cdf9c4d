package com.lanvovel.updater.agent.account.entity;

public class CimInterval {
    private final String after;
    private final String before;
    private final Long beforeMillis;

    public CimInterval(String after) {
        this(after, null, null);
    }

    /**
     * Constructs CimInterval from parameters
     *
     * @param after  CIM formatted date
     * @param before CIM formatted date or null
     * @param beforeMillis before in UTC milliseconds or null
     */
    public CimInterval(String after, String before, Long beforeMillis) {
        if (after == null)
            throw new IllegalArgumentException("CimInterval: after parameter is required");
        this.after = after;
        this.before = before;
        this.beforeMillis = beforeMillis;
    }

    public String getAfter() {
        return after;
    }

    public String getBefore() {
        return before;
    }

    public Long getBeforeMillis() {
        return beforeMillis;
    }

    @Override
    public String toString() {
        return "after=" + after + " before=" + before;
    }
}
