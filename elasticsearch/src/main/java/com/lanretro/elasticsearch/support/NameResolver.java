/*
 * Resolves index names from a default name or the "x-log-database" metadata entry. A name ending
 * in '*' becomes its prefix plus the first ten characters of a time string, the yyyy-MM-dd date.
 * Each indexName overload picks the name and time source, then uses timeBasedIndex and
 * timeBasedIndexName.
 */
package com.lanretro.elasticsearch.support;

import com.lanretro.lib.util.TimeUtils;

import java.util.Map;
import java.util.Objects;

public final class NameResolver {

	public static String indexName(String defaultIndex, String time, Map<String, Object> meta) {
		Objects.requireNonNull(defaultIndex, "defaultIndex");
		Objects.requireNonNull(time, "time");
		String indexOverride = meta == null ? null : (String) meta.get("x-log-database");
		// A null or empty override falls back to defaultIndex.
		String index = (indexOverride != null && !indexOverride.isEmpty()) ? indexOverride : defaultIndex;
		if (timeBasedIndex(index)) return timeBasedIndexName(index, time);
		else return index;
	}

	public static String indexName(String time, Map<String, Object> meta) {
		// Unlike the first overload, there is no default here, so missing metadata or a missing
		// entry throws a NullPointerException.
		String index = (String) meta.get("x-log-database");
		if (timeBasedIndex(index)) return timeBasedIndexName(index, time);
		else return index;
	}

	public static final String indexName(Map<String, Object> data, Map<String, Object> meta) {
		String index = (String) meta.get("x-log-database");
		if (timeBasedIndex(index)) {
			// A missing "time" value uses the current time.
			return timeBasedIndexName(index, eventTime(data.get("time")));
		} else {
			return index;
		}
	}

	/**
	 * A String is used as is, and a Long is converted by TimeUtils. Any other type is rejected.
	 */
	private static final String eventTime(Object time) {
		if (time instanceof String) {
			return (String) time;
		} else if (time instanceof Long) {
			return TimeUtils.toIso8601String((Long) time);
		} else if (time == null) {
			return TimeUtils.currentIso8601Time();
		} else {
			throw new IllegalArgumentException("Illegal time object: " + time.getClass().getName());
		}
	}

	public static final String indexName(String name, String time) {
		return timeBasedIndex(name) ? timeBasedIndexName(name, time) : name;
	}

	// A trailing '*' marks an index that gets the event date appended
	public static final boolean timeBasedIndex(String indexName) {
		// An empty name throws StringIndexOutOfBoundsException.
		return indexName.charAt(indexName.length() - 1) == '*';
	}

	public static final String indexBaseName(String index) {
		return index.substring(0, index.length() - 1);
	}

	private static final String timeBasedIndexName(String index, String time) {
		// Example: "logs-*" with a time that starts with a yyyy-MM-dd date gives "logs-" followed
		// by that date. A time shorter than ten characters throws.
		return indexBaseName(index) + time.substring(0, ElasticUtils.DateLength);
	}

	private NameResolver() {
	}


}
