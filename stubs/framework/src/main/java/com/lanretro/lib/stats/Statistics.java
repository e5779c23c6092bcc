// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the framework's statistics of one module: named counters.
 */
public class Statistics {

    private final Map<String, AtomicLong> counters = new LinkedHashMap<>();

    public AtomicLong counter(final String name) {
        synchronized (counters) {
            return counters.computeIfAbsent(name, key -> new AtomicLong());
        }
    }

    public Map<String, Long> toMap() {
        final Map<String, Long> map = new LinkedHashMap<>();
        synchronized (counters) {
            counters.forEach((name, counter) -> map.put(name, counter.get()));
        }
        return map;
    }
}
