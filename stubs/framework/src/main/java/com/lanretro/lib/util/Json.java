// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Stand-in for the framework's JSON helper, handing on to Jackson.
 */
public final class Json {

    private static final ObjectMapper mapper = new ObjectMapper();

    private Json() {
    }

    /**
     * @return the compact JSON text of any value, maps and lists included
     */
    public static String text(final Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String mapToString(final Map<String, ?> map) {
        return text(map);
    }

    public static String format(final Map<String, ?> map) {
        return text(map);
    }

    /**
     * @return the maps, lists, strings, numbers and booleans that the text holds
     * @throws IOException when the text is not JSON
     */
    public static Object parse(final String text) throws IOException {
        return mapper.readValue(text, Object.class);
    }
}
