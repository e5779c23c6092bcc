// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the framework's common part of a module that reads a source: one worker thread,
 * started by the host once every module is initialised, takes the input until it ends;
 * {@link #shutdown()} waits for it. Anything a module lets escape ends the host abnormally.
 */
public abstract class HostedModule<I> implements Module {

    private static final Logger logger = LoggerFactory.getLogger(HostedModule.class);

    protected final String name;
    private final Source<I> source;
    private final Statistics statistics = new Statistics();
    private Thread worker;

    protected HostedModule(final Settings settings, final Source<I> source) {
        this.name = (String) settings.mustGet("name");
        this.source = source;
    }

    /**
     * Handles the input until {@link Source#take()} gives null.
     */
    abstract void drain(Source<I> source) throws InterruptedException;

    @Override
    public void init() throws Exception {
    }

    final void start() {
        worker = new Thread(() -> {
            try {
                drain(source);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                initiateAbnormalExit(Exceptions.details(e));
            }
        }, name);
        worker.start();
    }

    @Override
    public void shutdown() {
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Statistics statistics() {
        return statistics;
    }

    /**
     * Prints the message on standard error and ends the host with status 1.
     */
    protected void initiateAbnormalExit(final String message) {
        logger.error("{} - abnormal exit", name);
        System.err.println(message);
        System.exit(1);
    }
}
