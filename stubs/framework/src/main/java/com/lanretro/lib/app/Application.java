// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.app;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Stand-in for the framework's host program. Usage: {@code Application <config.json>}, where the
 * config is {@code {"modules": [{"name": …, "class": …, <settings>}, …]}}. Each module is created
 * in order through its (Settings, Source, Sink), (Settings, Source) or (Settings) constructor,
 * registered by name for {@link #dependsOn(String)} and initialised. Each line of standard input
 * is then one message for every module that reads a source: its body as JSON, optionally after a
 * JSON object of metadata headers and a tab; a JSON array is a {@link MessageBatch}. Each reply is
 * printed as a line "status TAB metadata TAB body". At the end of input the host waits for every
 * message to be handled, shuts the modules down in reverse order, prints a line
 * "stats TAB name TAB counters" for each module that keeps statistics, and exits 0.
 */
public final class Application {

    private static final Map<String, Module> modules = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final Sink<Message> output = new Sink<Message>() {
        @Override
        public boolean offer(final Message msg) {
            synchronized (System.out) {
                try {
                    System.out.println(msg.status() + "\t" + Json.text(msg.metadata()) + "\t" + Json.text(msg.decode()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return true;
        }

        @Override
        public void put(final Message msg) {
            offer(msg);
        }
    };

    private Application() {
    }

    /**
     * @return the module registered under that name
     * @throws BadValueException when there is none
     */
    public static Module dependsOn(final String name) {
        final Module module = modules.get(name);
        if (module == null) {
            throw new BadValueException(String.format("No module named \"%s\" is configured before it", name));
        }
        return module;
    }

    /**
     * Anything that stops the start ends the host with status 1.
     */
    public static void main(final String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(final String[] args) throws Exception {
        final Map<String, Object> config = Message.cast(Json.parse(Files.readString(Path.of(args[0]))));
        final List<Input> inputs = new ArrayList<>();
        for (Map<String, Object> entry : Message.<List<Map<String, Object>>>cast(config.get("modules"))) {
            final Settings settings = new Settings(entry);
            final String name = (String) settings.mustGet("name");
            modules.put(name, create(settings, inputs));
        }
        final List<Module> list = new ArrayList<>(modules.values());
        for (Module module : list) {
            module.init();
        }
        for (Module module : list) {
            if (module instanceof HostedModule) {
                ((HostedModule<?>) module).start();
            }
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                final Message msg = read(line);
                inputs.forEach(input -> input.queue.add(msg));
            }
        }
        inputs.forEach(input -> input.queue.add(Input.End));
        Collections.reverse(list);
        list.forEach(Module::shutdown);
        modules.forEach((name, module) -> {
            final Statistics statistics = module.statistics();
            if (statistics != null) {
                System.out.println("stats\t" + name + "\t" + Json.text(statistics.toMap()));
            }
        });
        System.exit(0);
    }

    private static Module create(final Settings settings, final List<Input> inputs) throws Exception {
        final Class<?> type = Class.forName((String) settings.mustGet("class"));
        final Input input = new Input();
        final Class<?>[][] signatures = {{Settings.class, Source.class, Sink.class}, {Settings.class, Source.class}, {Settings.class}};
        final Object[] args = {settings, input, output};
        for (Class<?>[] signature : signatures) {
            try {
                final Object module = type.getConstructor(signature).newInstance(Arrays.copyOf(args, signature.length));
                if (signature.length > 1) {
                    inputs.add(input);
                }
                return (Module) module;
            } catch (NoSuchMethodException e) {
                // try the next signature
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw (Error) e.getCause();
            }
        }
        throw new BadValueException("No module constructor in " + type.getName());
    }

    /**
     * A body that is not JSON stays text, and decoding it fails where the module decodes it.
     */
    private static Message read(final String line) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        String body = line;
        final int tab = line.indexOf('\t');
        if (tab > 0 && line.startsWith("{")) {
            try {
                metadata = Message.cast(Json.parse(line.substring(0, tab)));
                body = line.substring(tab + 1);
            } catch (IOException e) {
                // no metadata: the tab is part of the body
            }
        }
        try {
            final Object value = Json.parse(body);
            return value instanceof List ? new MessageBatch(Message.cast(value), metadata) : new Message(value, metadata, 0);
        } catch (IOException e) {
            return new Message(body, metadata);
        }
    }

    /**
     * One module's input: the host adds every message, then {@link #End}.
     */
    private static final class Input implements Source<Message> {
        static final Message End = new Message(null, null, 0);
        final LinkedBlockingDeque<Message> queue = new LinkedBlockingDeque<>();

        @Override
        public Message take() throws InterruptedException {
            final Message msg = queue.take();
            if (msg == End) {
                queue.addFirst(End);
                return null;
            }
            return msg;
        }

        @Override
        public Message poll() {
            return queue.peek() == End ? null : queue.poll();
        }
    }
}
