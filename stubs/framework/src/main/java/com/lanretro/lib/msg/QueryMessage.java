// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * Stand-in for the framework's query: a request body read through named keys, with its
 * metadata. Times are epoch millis; an absent end_time means the time the query was made.
 */
public abstract class QueryMessage extends Message {

    public enum Order { asc, desc }

    private final Map<String, Object> query;
    private final long now = System.currentTimeMillis();

    protected QueryMessage(final Map<String, Object> query, final Map<String, Object> metadata) {
        super(query, metadata, 0);
        this.query = query;
    }

    public boolean contains(final String key) {
        return query.containsKey(key);
    }

    public Object get(final String key) {
        return query.get(key);
    }

    public <T> T get(final String key, final T defaultValue) {
        final Object value = query.get(key);
        return value == null ? defaultValue : cast(value);
    }

    private long number(final String key, final long defaultValue) {
        final Object value = query.get(key);
        return value == null ? defaultValue : ((Number) value).longValue();
    }

    public int limit() {
        return (int) number("limit", 0);
    }

    public String uuid() {
        return (String) query.get("uuid");
    }

    public long startTime() {
        return number("start_time", 0);
    }

    public long endTime() {
        return number("end_time", now);
    }

    public Order order(final Order defaultOrder) {
        final Object value = query.get("order");
        return value == null ? defaultOrder : Order.valueOf(value.toString());
    }
}
