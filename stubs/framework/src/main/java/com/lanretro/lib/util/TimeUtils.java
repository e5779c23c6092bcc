// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

import java.time.Instant;

/**
 * Stand-in for the framework's time helpers: ISO-8601 text in UTC.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static String toIso8601String(final long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    public static String currentIso8601Time() {
        return Instant.now().toString();
    }
}
