// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.queue;

/**
 * Stand-in for the framework's sink of a module's output.
 */
public interface Sink<T> {

    boolean offer(T item);

    void put(T item) throws InterruptedException;
}
