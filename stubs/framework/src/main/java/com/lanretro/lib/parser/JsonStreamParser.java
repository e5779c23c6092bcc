// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.parser;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the framework's streaming JSON parser.
 */
public final class JsonStreamParser {

    private JsonStreamParser() {
    }

    public static Object to(final InputStream is) throws IOException {
        return Json.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8));
    }
}
