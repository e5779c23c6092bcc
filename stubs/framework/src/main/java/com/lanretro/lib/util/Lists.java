// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the framework's list helpers.
 */
public final class Lists {

    private Lists() {
    }

    public static boolean isEmpty(final List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * @return a new list that the caller may change
     */
    @SafeVarargs
    public static <T> List<T> of(final T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
