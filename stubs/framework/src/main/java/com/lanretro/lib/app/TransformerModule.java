// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.Map;

/**
 * Stand-in for the framework's transformer: each input message goes to {@link #consume}, in
 * order, and the replies go to the sink.
 */
public abstract class TransformerModule<I, O> extends HostedModule<I> {

    private final Sink<O> sink;

    protected TransformerModule(final Settings settings, final Source<I> source, final Sink<O> sink) {
        super(settings, source);
        this.sink = sink;
    }

    protected abstract void consume(I msg);

    @Override
    final void drain(final Source<I> source) throws InterruptedException {
        for (I msg = source.take(); msg != null; msg = source.take()) {
            consume(msg);
        }
    }

    protected void offer(final O msg) {
        sink.offer(msg);
    }

    protected void put(final O msg) throws InterruptedException {
        sink.put(msg);
    }

    /**
     * @return a reply with that body, status and the request's metadata
     */
    protected Message message(final Object body, final Map<String, Object> metadata, final int status) {
        return new Message(body, metadata, status);
    }
}
