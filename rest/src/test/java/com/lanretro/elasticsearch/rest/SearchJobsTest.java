/*
 * Indexes three events once across two daily indexes, then checks the replies of each query kind,
 * sent as JSON lines with an id. The test names pair ids with kinds: 0 find, 1 search or scroll, 2
 * count, 3 group, 4 distinct, 5 count distinct, 6 count groups, 7 time group and 20 to 22 stable
 * search. Each ask starts a new process with one searcher module whose time field is log_time.
 * Replies come back in the order of the lines.
 */
package com.lanretro.elasticsearch.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queries through the host and RestSearchModule, over events indexed through
 * RestIndexModule into the stand-in server.
 */
class SearchJobsTest {

	private static final String Prefix = "q" + System.nanoTime();
	private static final String Index = Prefix + "-*";
	/** Time-based, made at 2024-03-07T12:00:00Z; the next one a moment later. */
	private static final String U1 = "3944e000-dc7a-11ee-8c90-0242ac120002";
	private static final String U1Next = "39450710-dc7a-11ee-8c90-0242ac120002";
	/**
	 * UTC midnights in epoch milliseconds; Day is 24 hours in milliseconds, so March8 + Day - 1 is
	 * the last millisecond of March 8.
	 */
	private static final long March6 = 1709683200000L, March7 = 1709769600000L, March8 = 1709856000000L, Day = 86400000L;

	@BeforeAll
	static void index() throws Exception {
		// Two events fall on March 7 and one on March 8, so queries over Index read two daily
		// indexes; the user object lets the flatten test read user.name.
		final Host.Run run = Host.run(Host.indexer(Index),
				"{\"uuid\":\"" + U1 + "\",\"log_time\":\"2024-03-07T12:00:00Z\",\"msg\":\"a\",\"n\":1,\"user\":{\"name\":\"x\"}}",
				"{\"uuid\":\"e2\",\"log_time\":\"2024-03-07T13:00:00Z\",\"msg\":\"b\",\"n\":2}",
				"{\"uuid\":\"e3\",\"log_time\":\"2024-03-08T12:00:00Z\",\"msg\":\"a\",\"n\":2}");
		assertEquals(0, run.exit(), run.err());
		// Refreshing once makes the events searchable before any test runs.
		Host.server("POST", "/" + Index + "/_refresh");
	}

	private static String q(final Object... keysAndValues) {
		return Json.text(Maps.of(keysAndValues));
	}

	/**
	 * Fails unless the process exits 0, so tests that use ask expect errors only as replies.
	 */
	private static List<Host.Reply> ask(final Map<String, Object> module, final String... lines) throws Exception {
		final Host.Run run = Host.run(module, lines);
		assertEquals(0, run.exit(), run.err());
		return run.replies();
	}

	private static List<Host.Reply> ask(final String... lines) throws Exception {
		return ask(Host.searcher(Index), lines);
	}

	private static void assertReply(final int status, final Object body, final Host.Reply reply) {
		assertEquals(status, reply.status(), reply.toString());
		assertEquals(body, reply.body(), reply.toString());
	}

	private static void assertError(final int status, final int code, final Host.Reply reply) {
		assertEquals(status, reply.status(), reply.toString());
		assertEquals(code, ((Map<?, ?>) reply.body()).get("code"), reply.toString());
	}

	private static List<Object> uuids(final Object events) {
		final List<Object> uuids = new ArrayList<>();
		Message.<List<Map<String, Object>>>cast(events).forEach(event -> uuids.add(event.get("uuid")));
		return uuids;
	}

	@Test
	void find() throws Exception {
		// The four finds cover a stored uuid, a uuid with no document in its day's index, the
		// value "nope" and no uuid at all.
		final List<Host.Reply> replies = ask(q("id", 0, "uuid", U1), q("id", 0, "uuid", U1Next), q("id", 0, "uuid", "nope"), q("id", 0));
		// The found event comes back with log_name set to the daily index it was read from.
		assertReply(200, Maps.of("uuid", U1, "log_time", "2024-03-07T12:00:00Z", "msg", "a", "n", 1, "user", Maps.of("name", "x"),
				"log_name", Prefix + "-2024-03-07"), replies.get(0));
		assertReply(204, null, replies.get(1));
		assertError(400, 1, replies.get(2));
		assertError(400, -2, replies.get(3));
	}

	@Test
	void search() throws Exception {
		// desc puts the newest events first; the second query's hour after March 7 midnight holds
		// no events, which are at 12:00 and 13:00, so it gets 204.
		final List<Host.Reply> replies = ask(q("id", 1, "limit", 2, "order", "desc"),
				q("id", 1, "limit", 2, "start_time", March7, "end_time", March7 + 3600000), q("id", 1, "limit", 20000));
		assertEquals(200, replies.get(0).status());
		assertEquals(List.of("e3", "e2"), uuids(replies.get(0).body()));
		assertReply(204, null, replies.get(1));
		assertError(413, 413, replies.get(2));
	}

	@Test
	void scroll() throws Exception {
		// With no limit all three events fit one 1000-event page, sent before the 204 end marker.
		final List<Host.Reply> replies = ask(q("id", 1));
		assertEquals(List.of(U1, "e2", "e3"), uuids(replies.get(0).body()));
		assertReply(204, null, replies.get(1));
		assertEquals(2, replies.size());
	}

	@Test
	void countOverTheDaysOfTheRange() throws Exception {
		// No range and a range over all three days both count all three events; March 8 alone
		// holds one.
		final List<Host.Reply> replies = ask(q("id", 2), q("id", 2, "start_time", March6, "end_time", March8 + Day - 1),
				q("id", 2, "start_time", March8, "end_time", March8 + Day - 1));
		assertReply(200, Maps.of("count", 3), replies.get(0));
		assertReply(200, Maps.of("count", 3), replies.get(1));
		assertReply(200, Maps.of("count", 1), replies.get(2));
	}

	@Test
	void group() throws Exception {
		// Two fields group by both values; no field gives -2, and grouping on the text field msg
		// makes the server answer 400, passed on with -3.
		final List<Host.Reply> replies = ask(q("id", 3, "field", "n"), q("id", 3, "fields", List.of("msg.keyword", "n")), q("id", 3),
				q("id", 3, "field", "msg"));
		assertReply(200, List.of(Maps.of("n", 1, "count", 1), Maps.of("n", 2, "count", 2)), replies.get(0));
		assertReply(200, List.of(Maps.of("msg.keyword", "a", "n", 1, "count", 1), Maps.of("msg.keyword", "a", "n", 2, "count", 1),
				Maps.of("msg.keyword", "b", "n", 2, "count", 1)), replies.get(1));
		assertError(400, -2, replies.get(2));
		assertError(400, -3, replies.get(3));
	}

	@Test
	void distinct() throws Exception {
		final List<Host.Reply> replies = ask(q("id", 4, "field", "msg.keyword"), q("id", 4, "fields", List.of("msg.keyword", "n")));
		// One field returns bare values, two fields return each combination as a map without
		// count.
		assertReply(200, List.of("a", "b"), replies.get(0));
		assertReply(200, List.of(Maps.of("msg.keyword", "a", "n", 1), Maps.of("msg.keyword", "a", "n", 2),
				Maps.of("msg.keyword", "b", "n", 2)), replies.get(1));
	}

	@Test
	void countDistinctValues() throws Exception {
		// The second query names two fields, so it counts the three msg.keyword and n
		// combinations.
		final List<Host.Reply> replies = ask(q("id", 5, "field", "msg.keyword"), q("id", 5, "fields", List.of("msg.keyword", "n")));
		assertReply(200, Maps.of("count", 2), replies.get(0));
		assertReply(200, Maps.of("count", 3), replies.get(1));
	}

	@Test
	void countGroups() throws Exception {
		final List<Host.Reply> replies = ask(q("id", 6, "field", "n"), q("id", 6, "fields", List.of("msg.keyword", "n")));
		assertReply(200, Maps.of("count", 2), replies.get(0));
		assertReply(200, Maps.of("count", 3), replies.get(1));
	}

	@Test
	void timeGroup() throws Exception {
		// A 1d interval gives one bucket per day keyed at its midnight; "xx" is no valid interval,
		// so the server's 400 is passed on.
		final List<Host.Reply> replies = ask(q("id", 7, "time_field", "log_time", "time_interval", "1d"),
				q("id", 7, "time_field", "log_time", "time_interval", "xx"));
		assertReply(200, List.of(Maps.of("time", March7, "count", 2), Maps.of("time", March8, "count", 1)), replies.get(0));
		assertEquals(400, replies.get(1).status());
	}

	@Test
	void stableSearch() throws Exception {
		// limit 2 fills the first page with two of the three events; next holds the scroll id to
		// continue.
		final Map<String, Object> first = Message.cast(ask(q("id", 20, "limit", 2)).get(0).body());
		assertEquals(List.of(U1, "e2"), uuids(first.get("events")));
		// The same next is sent three times. The first gets the last event, the second finds the
		// scroll empty and clears it, and the clear after that still answers 204. The last two
		// values are rejected with code -3.
		final List<Host.Reply> replies = ask(q("id", 21, "next", first.get("next")), q("id", 21, "next", first.get("next")),
				q("id", 22, "next", first.get("next")), q("id", 21, "next", "0"), q("id", 22, "next", ""));
		assertEquals(List.of("e3"), uuids(Message.<Map<String, Object>>cast(replies.get(0).body()).get("events")));
		assertReply(204, null, replies.get(1));
		assertReply(204, null, replies.get(2));
		assertError(400, -3, replies.get(3));
		assertError(400, -3, replies.get(4));
	}

	@Test
	void errorsTheBaseClassAnswers() throws Exception {
		// One run holds several faulty queries: a negative limit, an unknown id, a line that is
		// not JSON, an absent database, an unknown order and a count with session metadata.
		final Host.Run run = Host.run(Host.searcher(Index), q("id", 1, "limit", -1), q("id", 99), "not json",
				q("id", 2, "database", "nothere"), q("id", 1, "limit", 1, "order", "sideways"),
				"{\"x-epmp-session-id\":\"s1\"}\t" + q("id", 2));
		final List<Host.Reply> replies = run.replies();
		assertError(400, 3, replies.get(0));
		assertError(400, 2, replies.get(1));
		assertError(400, -1, replies.get(2));
		assertError(404, 1, replies.get(3));
		// The unknown order ends in a 500 reply that carries only a generic message.
		assertReply(500, Maps.of("message", "Unable to process the request"), replies.get(4));
		// The session metadata comes back on the reply, and the log on standard error names it.
		assertEquals(Maps.of("x-epmp-session-id", "s1"), replies.get(5).metadata());
		assertTrue(run.err().contains("session=s1"), run.err());
	}

	@Test
	void eventsAreFlattenedProjectedAndVersioned() throws Exception {
		final Map<String, Object> module = Host.searcher(Index);
		// With concurrency control on, search hits carry _version, so it can be asked for as a
		// field.
		module.put("enable_optimistic_concurrency_control", true);
		// Only user.name and _version are asked for, yet uuid and log_name still appear in the
		// event.
		final List<Host.Reply> replies = ask(module, q("id", 1, "limit", 1, "fields", List.of("user.name", "_version"), "flatten", true),
				q("id", 2, "database", List.of(Prefix.toUpperCase() + "-2024-03-08")));
		assertReply(200, List.of(Maps.of("user.name", "x", "uuid", U1, "log_name", Prefix + "-2024-03-07", "_version", 1)), replies.get(0));
		assertReply(200, Maps.of("count", 1), replies.get(1));
	}
}
