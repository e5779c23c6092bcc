// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's typed view over a map of JSON values. A getter returns null (or
 * the default) for an absent key; a required getter throws {@link BadValueException} naming the
 * key through {@link #scoped(String)}, as does any getter for a value of another type.
 */
public final class FlexMap {

    private final Map<String, Object> map;
    private final String scope;

    private FlexMap(final Map<String, Object> map, final String scope) {
        this.map = map;
        this.scope = scope;
    }

    public static FlexMap over(final Map<String, Object> map) {
        return new FlexMap(map, null);
    }

    public Map<String, Object> raw() {
        return map;
    }

    /**
     * @return the key as seen from the top map, as "parent.key"
     */
    public String scoped(final String key) {
        return scope == null ? key : scope + "." + key;
    }

    private Object required(final String key) {
        final Object value = map.get(key);
        if (value == null) {
            throw new BadValueException(String.format("Missing required value \"%s\"", scoped(key)));
        }
        return value;
    }

    private BadValueException badType(final String key, final String type) {
        return new BadValueException(String.format("Value of \"%s\" is not %s: %s", scoped(key), type, map.get(key)));
    }

    public String getString(final String key) {
        final Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getRequiredString(final String key) {
        return required(key).toString();
    }

    public Boolean getBoolean(final String key) {
        final Object value = map.get(key);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        throw badType(key, "a boolean");
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        final Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    public boolean getRequiredBoolean(final String key) {
        required(key);
        return getBoolean(key);
    }

    public Long getLong(final String key) {
        final Object value = map.get(key);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw badType(key, "a whole number");
        }
    }

    public Integer getInteger(final String key) {
        final Long value = getLong(key);
        if (value == null) {
            return null;
        }
        if (value != value.intValue()) {
            throw badType(key, "an integer");
        }
        return value.intValue();
    }

    public int getInteger(final String key, final int defaultValue) {
        final Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public int getRequiredInteger(final String key) {
        required(key);
        return getInteger(key);
    }

    /**
     * @return null when absent
     */
    public Integer getPositiveInteger(final String key) {
        final Integer value = getInteger(key);
        if (value != null && value <= 0) {
            throw badType(key, "greater than zero");
        }
        return value;
    }

    public long getPositiveLong(final String key, final long defaultValue) {
        final Long value = getLong(key);
        if (value != null && value <= 0) {
            throw badType(key, "greater than zero");
        }
        return value == null ? defaultValue : value;
    }

    @SuppressWarnings("unchecked")
    public FlexMap getFlexMap(final String key) {
        final Object value = map.get(key);
        if (value == null || value instanceof Map) {
            return value == null ? null : new FlexMap((Map<String, Object>) value, scoped(key));
        }
        throw badType(key, "an object");
    }

    public FlexMap getRequiredFlexMap(final String key) {
        required(key);
        return getFlexMap(key);
    }

    @SuppressWarnings("unchecked")
    public List<FlexMap> getRequiredFlexMaps(final String key) {
        if (!(required(key) instanceof List)) {
            throw badType(key, "a list");
        }
        final List<FlexMap> list = new ArrayList<>();
        int i = 0;
        for (Object item : (List<Object>) map.get(key)) {
            if (!(item instanceof Map)) {
                throw badType(key, "a list of objects");
            }
            list.add(new FlexMap((Map<String, Object>) item, scoped(key) + "[" + i++ + "]"));
        }
        return list;
    }
}
