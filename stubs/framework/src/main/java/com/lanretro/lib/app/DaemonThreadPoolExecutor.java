// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the framework's pool of daemon threads, one per processor.
 */
public class DaemonThreadPoolExecutor extends ThreadPoolExecutor {

    public DaemonThreadPoolExecutor(final Settings config) {
        super(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                    final Thread thread = new Thread(task);
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
