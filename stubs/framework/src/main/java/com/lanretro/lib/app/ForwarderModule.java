// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import java.util.Map;

/**
 * Stand-in for the framework's forwarder: a batch goes on through
 * {@link #forward(MessageBatch)}, single messages that wait together through
 * {@link #forward(MessageList)}, a lone one through {@link #forward(Map, Map)}.
 */
public abstract class ForwarderModule extends HostedModule<Message> {

    protected ForwarderModule(final Settings settings, final Source<Message> source) {
        super(settings, source);
    }

    protected abstract void forward(MessageBatch msg);

    protected abstract void forward(MessageList messages);

    protected abstract void forward(Map<String, Object> event, Map<String, Object> metadata);

    @Override
    final void drain(final Source<Message> source) throws InterruptedException {
        Message pending = null;
        for (Message msg = source.take(); msg != null; msg = pending != null ? pending : source.take()) {
            pending = null;
            if (msg instanceof MessageBatch) {
                forward((MessageBatch) msg);
                continue;
            }
            final MessageList list = new MessageList();
            list.add(msg);
            while ((pending = source.poll()) != null && !(pending instanceof MessageBatch)) {
                list.add(pending);
            }
            if (list.size() == 1) {
                forward(msg.toMap(), msg.metadata());
            } else {
                forward(list);
            }
        }
    }
}
