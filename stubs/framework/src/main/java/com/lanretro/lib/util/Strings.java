// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

/**
 * Stand-in for the framework's string helpers.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    public static String doubleQuote(final String value) {
        return value == null ? "null" : '"' + value + '"';
    }

    /**
     * @return the items joined by ", "
     */
    public static String arrayToString(final String[] items) {
        return String.join(", ", items);
    }
}
