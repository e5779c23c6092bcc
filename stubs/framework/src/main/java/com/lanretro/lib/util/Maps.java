// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's map helpers.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * @param keysAndValues key, value, key, value...
     */
    public static Map<String, Object> of(final Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * @return a new map with those of the fields that the source holds, in the fields' order
     */
    public static Map<String, Object> project(final Map<String, Object> source, final List<String> fields) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (String field : fields) {
            if (source.containsKey(field)) {
                map.put(field, source.get(field));
            }
        }
        return map;
    }

    /**
     * @return a new map where each nested map's entries stand under dotted keys, as "a.b"
     */
    public static Map<String, Object> flatten(final Map<String, Object> source) {
        final Map<String, Object> map = new LinkedHashMap<>();
        flatten("", source, map);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void flatten(final String prefix, final Map<String, Object> source, final Map<String, Object> into) {
        source.forEach((key, value) -> {
            if (value instanceof Map) {
                flatten(prefix + key + ".", (Map<String, Object>) value, into);
            } else {
                into.put(prefix + key, value);
            }
        });
    }
}
