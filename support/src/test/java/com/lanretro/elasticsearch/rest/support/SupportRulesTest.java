/*
 * Checks ClientUtils and Operation without any server. It covers how the metadata line depends on
 * the server version, the newline-separated bulk body, how item statuses are counted, and which
 * exceptions ClientUtils.isExceptionRecoverable accepts.
 */
package com.lanretro.elasticsearch.rest.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.junit.jupiter.api.Test;

/**
 * The bulk rules that need no server: operation metadata, the bulk body, status counts and which
 * exceptions are worth a retry.
 */
class SupportRulesTest {

    @Test
    void typeIsSentOnlyToAVersion6OrUnknownServer() {
        // A version 7 server gets no "_type". Version 6 and a null version both keep it.
        assertEquals(Map.of("index", Map.of("_index", "logs", "_id", "1")),
                new Operation("logs", "_doc", "1", "7.10.2", null).opTypeWithMetadata);
        assertEquals(Map.of("index", Map.of("_index", "logs", "_type", "_doc", "_id", "1")),
                new Operation("logs", "_doc", "1", "6.8.0", null).opTypeWithMetadata);
        assertEquals(Map.of("index", Map.of("_index", "logs", "_type", "_doc", "_id", "1")),
                new Operation("logs", "_doc", "1", null, null).opTypeWithMetadata);
    }

    @Test
    void bulkBodyAndStatusCounts() {
        final List<Operation> operations = List.of(
                new Operation("a", "_doc", "1", "7", Maps.of("msg", "x")),
                new Operation("b", "_doc", "2", "7", null),
                new Operation("c", "_doc", "3", "7", Maps.of()));
        // Every line ends in "\n". A null source writes only the action line, while an empty map
        // still writes "{}".
        assertEquals("{\"index\":{\"_index\":\"a\",\"_id\":\"1\"}}\n{\"msg\":\"x\"}\n"
                + "{\"index\":{\"_index\":\"b\",\"_id\":\"2\"}}\n"
                + "{\"index\":{\"_index\":\"c\",\"_id\":\"3\"}}\n{}\n", ClientUtils.operationsToJSON(operations));
        final FlexMap response = FlexMap.over(Maps.of("items", List.of(
                Map.of("index", Map.of("status", 409)), Map.of("index", Map.of("status", 201)), Map.of("index", Map.of("status", 201)))));
        // Statuses 409, 201, 201 give 201=2 and 409=1. The keys come out in ascending order, not
        // in the order of the items.
        assertEquals("{201=2, 409=1}", ClientUtils.countsByStatus(operations, response).toString());
    }

    @Test
    void onlyPlainIOFailuresAreRecoverable() {
        assertTrue(ClientUtils.isExceptionRecoverable(new IOException("reset")));
        // ClientProtocolException extends IOException, yet it is not recoverable. Only the plain
        // IOException is.
        assertFalse(ClientUtils.isExceptionRecoverable(new ClientProtocolException("protocol")));
        assertFalse(ClientUtils.isExceptionRecoverable(new SSLException("ssl")));
        assertFalse(ClientUtils.isExceptionRecoverable(new IOException(new SSLException("ssl"))));
        // A SocketException cause rules out a retry just as an SSLException cause does.
        assertFalse(ClientUtils.isExceptionRecoverable(new IOException(new SocketException("socket"))));
        assertFalse(ClientUtils.isExceptionRecoverable(new IllegalStateException("state")));
    }
}
