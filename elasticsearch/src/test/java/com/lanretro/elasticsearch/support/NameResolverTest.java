/*
 * Checks NameResolver.indexName with one event time. A configured name ending in "*" has the star
 * replaced by the event's day, and a name without one is kept. A non-empty x-log-database metadata
 * value takes the place of the configured name under the same star rule.
 */
package com.lanretro.elasticsearch.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The index-name rules that indexing rests on.
 */
class NameResolverTest {

	@Test
	void aTrailingStarGetsTheEventDayAndTheMetadataOverridesTheIndex() {
		final String time = "2024-03-07T12:00:00Z";
		assertEquals("logs-2024-03-07", NameResolver.indexName("logs-*", time, null));
		assertEquals("logs", NameResolver.indexName("logs", time, Map.of()));
		assertEquals("other-2024-03-07", NameResolver.indexName("logs-*", time, Map.of("x-log-database", "other-*")));
		assertEquals("other", NameResolver.indexName("logs-*", time, Map.of("x-log-database", "other")));
		assertEquals("logs-2024-03-07", NameResolver.indexName("logs-*", time, Map.of("x-log-database", "")));
	}
}
