// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Stand-in for the framework's message: a body, its metadata headers and, for a reply, a status.
 * A body read from the host's input stays text until {@link #decode()}.
 */
public class Message {

    private final String text;
    private final Object body;
    private final Map<String, Object> metadata;
    private final int status;

    /**
     * A message received as JSON text.
     */
    public Message(final String text, final Map<String, Object> metadata) {
        this.text = text;
        this.body = null;
        this.metadata = metadata;
        this.status = 0;
    }

    /**
     * A message of decoded values, a reply when the status is not 0.
     */
    public Message(final Object body, final Map<String, Object> metadata, final int status) {
        this.text = null;
        this.body = body;
        this.metadata = metadata;
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(final Object value) {
        return (T) value;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }

    public int status() {
        return status;
    }

    /**
     * @throws IOException when the body is text that is not JSON
     */
    public Object decode() throws IOException {
        return text == null ? body : Json.parse(text);
    }

    /**
     * @return the body as a JSON object
     */
    public Map<String, Object> toMap() {
        try {
            return cast(decode());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return (text == null ? Json.text(body) : text) + " " + metadata;
    }
}
