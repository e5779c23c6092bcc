// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.queue;

/**
 * Stand-in for the framework's source of a module's input.
 */
public interface Source<T> {

    /**
     * @return the next item, waiting for one; null once the input has ended
     */
    T take() throws InterruptedException;

    /**
     * @return the next item when one is waiting, else null
     */
    T poll();
}
