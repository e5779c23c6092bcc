/*
 * Drives BulkRequester against a loopback HTTP server whose replies come from a queue each test
 * fills, and records what comes back. Each request() call queues its replies and builds a fresh
 * client factory and requester over the server's port. It then sends two operations and returns
 * the requester's result. The server keeps every request body it receives in bodies, and the
 * requester's three callbacks add text to failures. The tests read those two lists afterwards to
 * see what was resent and what was reported. Both lists live on the test instance, so calls within
 * one test add to the same lists.
 */
package com.lanretro.elasticsearch.rest.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The retry and failure branches of a bulk request, against a loopback server that answers
 * what each test scripts: statuses the stand-in server does not give on demand.
 */
class BulkRequesterTest {

    /**
     * A bulk reply with no errors and no items, used as the final reply once retries succeed.
     */
    private static final String Ok = "{\"errors\":false,\"items\":[]}";

    /**
     * Each entry is status, body and an optional Retry-After value, taken in the order the server
     * receives requests.
     */
    private final Deque<String[]> answers = new ArrayDeque<>();
    private final List<String> bodies = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // remove() throws when a request arrives after the queued replies are used up.
            final String[] answer = answers.remove();
            final byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Only a three-part reply, such as "429 {} 1", sends a Retry-After header.
            if (answer.length > 2) {
                exchange.getResponseHeaders().add("Retry-After", answer[2]);
            }
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private int request(final String... statusBodyAndRetryAfter) {
        for (String answer : statusBodyAndRetryAfter) {
            // The split limit of 3 keeps any text after the second space in the third part, so
            // bodies must hold no spaces.
            answers.add(answer.split(" ", 3));
        }
        final ElasticsearchClientFactory factory = new ElasticsearchClientFactory(FlexMap.over(Maps.of(
                "hosts", "127.0.0.1:" + server.getAddress().getPort(), "use_ssl", false)));
        // Initial pauses of 1 ms keep backoff retries short, so a long wait can only come from
        // Retry-After.
        final BulkRequester requester = new BulkRequester(factory,
                Maps.of("retry_initial_pause_millis", 1, "fast_retry_initial_pause_millis", 1)) {
            // Logs the reason with the status of the first failed item.
            protected boolean itemFailureCallback(final String reason, final List<FlexMap> items) {
                failures.add(reason + " " + items.get(0).getInteger("status"));
                return false;
            }

            protected void overallFailureCallback(final String reason) {
                failures.add(reason);
            }

            protected void exceptionCallback(final Exception e) {
                failures.add(e.toString());
            }
        };
        // Closing the factory in finally shuts down each call's client even when request() throws.
        try {
            return requester.request("test", Lists.of(
                    new Operation("logs", "_doc", "1", "7", Maps.of()), new Operation("logs", "_doc", "2", "7", Maps.of())));
        } finally {
            factory.close();
        }
    }

    @Test
    void recoverableItemsAreRetriedAlone() {
        // Item 1 gets 201 and item 2 gets 429. The resent body must hold only document 2, the
        // action line plus its empty source "{}".
        assertEquals(0, request("200 {\"errors\":true,\"items\":[{\"index\":{\"status\":201}},{\"index\":{\"status\":429}}]}", "200 " + Ok));
        assertEquals("{\"index\":{\"_index\":\"logs\",\"_id\":\"2\"}}\n{}\n", bodies.get(1));
        assertEquals(List.of(), failures);
    }

    @Test
    void recoverableRequestsAreRetriedAfterTheBackoffOrRetryAfter() {
        final long start = System.currentTimeMillis();
        assertEquals(0, request("503 {}", "429 {} 1", "200 " + Ok));
        // A wait of at least 1000 ms shows the one-second Retry-After on the 429 was honored.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(3, bodies.size());
        // The whole-request retries resend the first body unchanged.
        assertEquals(bodies.get(0), bodies.get(2));
    }

    @Test
    void unrecoverableFailuresGoToTheCallbacks() {
        // A whole-request 400 gives 2, both operations. The later item-level 400 gives 1, one of
        // the two.
        assertEquals(2, request("400 {}"));
        assertEquals(1, request("200 {\"errors\":true,\"items\":[{\"index\":{\"status\":201}},{\"index\":{\"status\":400}}]}"));
        assertEquals(2, failures.size());
        assertTrue(failures.get(0).startsWith("unrecoverable failed request: "), failures.get(0));
        // The item callback gets only the failed item, so its first item's status is 400.
        assertEquals("Bulk request had 1 unrecoverable item failure(s). 400", failures.get(1));
    }
}
