/*
 * Runs the application with RestIndexModule and checks what reaches the server. It checks which
 * daily index each event lands in and that a mapping clash drops one event while the run goes on.
 * It also checks that another failure exits with code 1 and a settings hint on standard error.
 * Prefix uses System.nanoTime, so each run writes to fresh indexes.
 */
package com.lanretro.elasticsearch.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Events through the host and RestIndexModule into the stand-in server.
 */
class IndexJobsTest {

	private static final String Prefix = "i" + System.nanoTime();

	@Test
	void eventsGoToTheirDailyIndexes() throws Exception {
		final Host.Run run = Host.run(Host.indexer(Prefix + "-*"),
				"{\"uuid\":\"u1\",\"log_time\":\"2024-03-07T12:00:00Z\",\"msg\":\"a\"}",
				"{\"log_time\":\"2024-03-08T12:00:00Z\",\"msg\":\"no uuid\"}",
				"{\"x-log-database\":\"" + Prefix + "-other\"}\t{\"uuid\":\"u3\",\"log_time\":\"2024-03-08T12:00:00Z\"}",
				"[{\"uuid\":\"u4\",\"log_time\":\"2024-03-07T13:00:00Z\"},{\"uuid\":\"u5\",\"log_time\":\"2024-03-08T13:00:00Z\"}]");
		assertEquals(0, run.exit(), run.err());
		assertTrue(run.out().contains("stats\tmodule\t{\"successful\":5,\"unsuccessful\":0}"), run.out().toString());
		// Refreshing makes the documents just indexed visible to the search below.
		Host.server("POST", "/" + Prefix + "-*/_refresh");
		// Sorting on log_time then _index orders the two events at 2024-03-08T12:00:00Z, putting
		// the daily index before Prefix-other.
		final Map<String, Object> hits = Message.cast(Host.server("GET", "/" + Prefix + "-*/_search?size=10&sort=log_time,_index").get("hits"));
		final List<Map<String, Object>> list = Message.cast(hits.get("hits"));
		assertEquals(List.of(Prefix + "-2024-03-07/u1", Prefix + "-2024-03-07/u4", Prefix + "-2024-03-08/" + list.get(2).get("_id"),
				Prefix + "-other/u3", Prefix + "-2024-03-08/u5"),
				list.stream().map(hit -> hit.get("_index") + "/" + hit.get("_id")).toList());
		// The event sent without a uuid gets an id that must parse as a UUID, or this throws.
		UUID.fromString((String) list.get(2).get("_id"));
	}

	@Test
	void mappingClashesAreDroppedAndTheRunGoesOn() throws Exception {
		// The first event maps n as a number, so the text value in the second is rejected while
		// the third still succeeds.
		final Host.Run run = Host.run(Host.indexer(Prefix + "-clash"), "{\"n\":1}", "{\"n\":\"not a number\"}", "{\"n\":2}");
		assertEquals(0, run.exit(), run.err());
		assertTrue(run.out().contains("stats\tmodule\t{\"successful\":2,\"unsuccessful\":1}"), run.out().toString());
	}

	@Test
	void anyOtherFailureEndsTheHostWithTheSettingsReport() throws Exception {
		final Map<String, Object> module = Host.indexer(Prefix + "-*");
		module.put("pipeline_id", "missing");
		final Host.Run run = Host.run(module, "{\"log_time\":\"2024-03-07T12:00:00Z\"}");
		assertEquals(1, run.exit());
		assertTrue(run.err().contains("pipeline with id [missing] does not exist"), run.err());
		assertTrue(run.err().contains("Double-check settings:"), run.err());
	}
}
