/*
 * Builds ElasticsearchClientModule from settings maps and checks the client it makes, the errors
 * bad settings raise and live sniffing. The module() helper adds the required name to whatever
 * keys a test passes. Each test that starts a client calls shutdown.
 */
package com.lanretro.elasticsearch.rest.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Maps;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.Test;

/**
 * The client module built from its settings, the sniffer against the stand-in
 * server that README's test command starts.
 */
class ClientModuleTest {

    private static ElasticsearchClientModule module(final Object... keysAndValues) {
        final Map<String, Object> settings = Maps.of(keysAndValues);
        // Maps.of returns a LinkedHashMap, so the name can be added after the pairs.
        settings.put("name", "es");
        return new ElasticsearchClientModule(new Settings(settings));
    }

    @Test
    void hostsMakeTheClientWhichShutdownCloses() {
        final ElasticsearchClientModule module = module("hosts", "h1:9300, h2", "use_ssl", true, "username", "u", "password", "p");
        // "h2" has no port, so it gets 9200. use_ssl true gives both hosts the https scheme, and
        // the space after the comma is dropped.
        assertEquals(List.of(new HttpHost("h1", 9300, "https"), new HttpHost("h2", 9200, "https")), module.factory().getActualHosts());
        module.shutdown();
        assertFalse(module.factory().get().isRunning());
    }

    @Test
    void badSettingsStopTheStartNamingTheKey() {
        // Each message names the key: three colon-parted pieces, a port that is not a number, and
        // a missing use_ssl.
        assertEquals("Value of \"hosts\" is invalid: a:b:c",
                assertThrows(BadValueException.class, () -> module("hosts", "a:b:c", "use_ssl", false)).getMessage());
        assertEquals("Port number in value of \"hosts\" is invalid: h1:x",
                assertThrows(BadValueException.class, () -> module("hosts", "h1:x", "use_ssl", false)).getMessage());
        assertEquals("Missing required value \"use_ssl\"",
                assertThrows(BadValueException.class, () -> module("hosts", "h1")).getMessage());
    }

    @Test
    void theSnifferReadsTheNodesFromTheServer() throws Exception {
        final ElasticsearchClientModule module = module("hosts", "localhost:" + System.getProperty("es.port", "9200"),
                "use_ssl", false, "use_sniffer", true, "sniff_interval_millis", 100);
        String host = null;
        for (int i = 0; i < 100 && !"127.0.0.1".equals(host); i++) {
            Thread.sleep(100);
            host = module.factory().get().getNodes().get(0).getHost().getHostName();
        }
        // Shutdown comes before the assertion so the sniffer stops whether or not the host was
        // found.
        module.shutdown();
        assertEquals("127.0.0.1", host);
    }
}
