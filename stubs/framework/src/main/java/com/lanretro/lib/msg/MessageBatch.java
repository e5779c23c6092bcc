// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's batch: several events that share one set of metadata.
 */
public class MessageBatch extends Message {

    private final List<Map<String, Object>> events;

    public MessageBatch(final List<Map<String, Object>> events, final Map<String, Object> metadata) {
        super(events, metadata, 0);
        this.events = events;
    }

    @Override
    public List<Map<String, Object>> decode() {
        return events;
    }
}
