// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.retry;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Stand-in for the framework's reader of the HTTP Retry-After header.
 */
public final class RetryAfter {

    private RetryAfter() {
    }

    /**
     * @param value delay seconds, as "120", or an HTTP date, as "Wed, 21 Oct 2026 07:28:00 GMT"
     * @return the pause in millis; 0 or less when the value can't be read or the date has passed
     */
    public static long parseAsPauseMillis(final String value) {
        final String text = value.trim();
        try {
            return Long.parseLong(text) * 1000;
        } catch (NumberFormatException e) {
            try {
                final ZonedDateTime date = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME);
                return Duration.between(Instant.now(), date.toInstant()).toMillis();
            } catch (DateTimeParseException ex) {
                return -1;
            }
        }
    }
}
