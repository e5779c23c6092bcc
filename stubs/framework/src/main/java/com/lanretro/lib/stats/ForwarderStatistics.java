// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the framework's forwarder statistics: counts of successful and unsuccessful
 * events, shown in the module's statistics once registered.
 */
public class ForwarderStatistics {

    private AtomicLong successful = new AtomicLong();
    private AtomicLong unsuccessful = new AtomicLong();

    public ForwarderStatistics(final Settings settings) {
    }

    public void register(final Statistics statistics) {
        successful = statistics.counter("successful");
        unsuccessful = statistics.counter("unsuccessful");
    }

    public void successful(final int count) {
        successful.addAndGet(count);
    }

    public void unsuccessful(final int count) {
        unsuccessful.addAndGet(count);
    }
}
