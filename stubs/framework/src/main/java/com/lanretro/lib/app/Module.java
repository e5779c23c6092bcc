// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.stats.Statistics;

/**
 * Stand-in for the framework's module, as the host {@link Application} runs it.
 */
public interface Module {

    void init() throws Exception;

    void shutdown();

    /**
     * @return null when the module keeps none
     */
    Statistics statistics();
}
