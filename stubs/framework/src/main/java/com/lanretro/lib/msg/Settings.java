// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import com.lanretro.lib.flex.BadValueException;

import java.util.Map;

/**
 * Stand-in for the framework's module settings: one module's entry of the host's config file.
 */
public class Settings {

    private final Map<String, Object> map;

    public Settings(final Map<String, Object> map) {
        this.map = map;
    }

    public boolean contains(final String key) {
        return map.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final String key) {
        return (T) map.get(key);
    }

    public <T> T get(final String key, final T defaultValue) {
        final T value = get(key);
        return value == null ? defaultValue : value;
    }

    public String getString(final String key) {
        final Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getString(final String key, final String defaultValue) {
        final String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @throws BadValueException naming the key when it is absent
     */
    public Object mustGet(final String key) {
        final Object value = map.get(key);
        if (value == null) {
            throw new BadValueException(String.format("Missing required setting \"%s\"", key));
        }
        return value;
    }

    public Map<String, Object> toMap() {
        return map;
    }
}
