// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * Stand-in for the framework's plain query over a decoded request body.
 */
public final class SimpleQuery extends QueryMessage {

    private SimpleQuery(final Map<String, Object> query, final Map<String, Object> metadata) {
        super(query, metadata);
    }

    /**
     * @param data the decoded body, a JSON object
     * @throws IllegalArgumentException when the body is not a JSON object
     */
    public static QueryMessage withMeta(final Object data, final Map<String, Object> metadata) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("A query must be a JSON object: " + data);
        }
        return new SimpleQuery(cast(data), metadata);
    }
}
