package com.lanretro.elasticsearch.rest.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A bulk "index" operation: its action-and-metadata entry and optional source document
 */
public class Operation {

    public final String opType = "index";

    public final Map<String, Object> opTypeWithMetadata;
    public final Map<String, Object> source;

    /**
     * index and id must be non-null, but type is required only when "_type" is sent. For example,
     * version "7.10.2" accepts a null type. A null source yields an action line alone.
     */
    public Operation(
            String index,
            String type,
            String id,
            String version,
            Map<String, Object> source) {
        Map<String, Object> metadata = new HashMap<>(4);
        metadata.put("_index", Objects.requireNonNull(index, "index"));
        // "_type" is only sent when the version is unknown or 6.x
        if (version == null || version.startsWith("6")) {
            metadata.put("_type", Objects.requireNonNull(type, "type"));
        }
        metadata.put("_id", Objects.requireNonNull(id, "id"));
        // Produces an action entry like {"index":{"_index":…,"_id":…}}.
        opTypeWithMetadata = new HashMap<>(1);
        opTypeWithMetadata.put("index", metadata);
        this.source = source;
    }
}
