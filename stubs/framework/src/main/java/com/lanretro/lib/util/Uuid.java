// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

import java.util.UUID;

/**
 * Stand-in for the framework's UUID helper.
 */
public final class Uuid {

    /**
     * 100-nanosecond intervals from the UUID epoch, 1582-10-15, to the Unix epoch.
     */
    private static final long UuidEpochOffset = 0x01B21DD213814000L;

    private Uuid() {
    }

    /**
     * @return the epoch millis at which a time-based (version 1) UUID was made
     * @throws UnsupportedOperationException when the UUID is not time-based
     */
    public static long getTime(final UUID uuid) {
        return (uuid.timestamp() - UuidEpochOffset) / 10_000;
    }
}
