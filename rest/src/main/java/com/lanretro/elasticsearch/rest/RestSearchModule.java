/*
 * Answers each kind of query by building Elasticsearch JSON bodies as maps and sending them
 * through one low-level RestClient, taken from the client module named in the "client" setting.
 * Every server call runs inside run, which answers a timeout with 408 and rethrows other I/O
 * failures unchecked. Before that, request maps error statuses to exceptions. Searches go through
 * search, which joins the query's index names into one path. Hits become events through event,
 * using the base class's flatten and enrich. The grouping and distinct queries share groups, which
 * pages a composite aggregation. A scroll id links the three stable-search queries.
 */
package com.lanretro.elasticsearch.rest;

import com.lanretro.elasticsearch.BadInputException;
import com.lanretro.elasticsearch.ElasticsearchModule;
import com.lanretro.elasticsearch.rest.support.ClientUtils;
import com.lanretro.elasticsearch.rest.support.ElasticsearchClientModule;
import com.lanretro.elasticsearch.support.ElasticUtils;
import com.lanretro.elasticsearch.support.NameResolver;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.QueryMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers queries from elasticsearch using the REST search, count and scroll APIs.
 */
public class RestSearchModule extends ElasticsearchModule {

	private static final Logger logger = LoggerFactory.getLogger(RestSearchModule.class);

	/**
	 * Events per page of a scroll, and groups per page of a composite aggregation.
	 */
	private static final int PageSize = 1000;

	/**
	 * Built once in the constructor and shared by every request this module sends.
	 */
	private final RestClient client;

	public RestSearchModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
		super(settings, source, sink);
		client = ElasticsearchClientModule.instance((String) settings.get("client")).factory().get();
	}

	/**
	 * A request's work, which may fail on the way to the server.
	 */
	private interface Work {
		void run() throws IOException, InterruptedException;
	}

	/**
	 * A timed-out request is answered with 408. Any other I/O failure goes on to the base class,
	 * which answers 500.
	 */
	private void run(final QueryMessage query, final Work work) {
		try {
			work.run();
		} catch (SocketTimeoutException e) {
			// The timeout reply is sent here, so the caller sees no exception and the work stops
			// at the failed request.
			requestTimeout("Request timed out: " + e.getMessage(), query);
		} catch (IOException e) {
			// Wrapping keeps run free of checked exceptions, so handlers can call it without a
			// throws clause.
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so later blocking calls on this thread still see it;
			// this method sends no reply for the query.
			Thread.currentThread().interrupt();
			logger.warn("{} - interrupted: {}", name, query);
		}
	}

	/**
	 * A 404 without an error, such as a missing document, is an answer. Any other 404, such as
	 * index_not_found, throws IllegalStateException, a 400 throws BadInputException and a 408
	 * SocketTimeoutException, each with the server's reason.
	 *
	 * @param parameters name, value, name, value...
	 */
	private Map<String, Object> request(final String method, final String endpoint, final Map<String, Object> body, final String... parameters) throws IOException {
		final Request request = new Request(method, endpoint);
		// The array must hold an even number of entries, element i a name and i+1 its value; e.g.
		// "scroll", "60s" adds scroll=60s to the request.
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		if (body != null) {
			// A null body, as for the document GET, sends the request with no entity.
			request.setJsonEntity(Json.mapToString(body));
		}
		if (logger.isDebugEnabled()) {
			logger.debug("{} {} {} {}", method, endpoint, Arrays.toString(parameters), body);
		}
		try {
			// performRequest throws ResponseException for error statuses; the catch below turns
			// those into answers or exceptions.
			return ClientUtils.responseToMap(client.performRequest(request));
		} catch (ResponseException e) {
			// The error reply's body is decoded too, so a plain 404 can be returned like a
			// success.
			final Map<String, Object> answer = ClientUtils.responseToMap(e.getResponse());
			final Object error = answer == null ? null : answer.get("error");
			final int status = e.getResponse().getStatusLine().getStatusCode();
			// A GET of an absent document answers 404 with found=false and no error object, so it
			// is returned and findOne replies 204.
			if (status == 404 && error == null) {
				return answer;
			}
			// The reason is worked out once so each exception below carries it as its message.
			final String reason = reason(error, e);
			if (status == 404) {
				throw new IllegalStateException(reason);
			} else if (status == 400) {
				// -3 becomes the code in the 400 reply; grouping on a text field reaches the
				// client this way.
				throw new BadInputException(reason, -3);
			} else if (status == 408) {
				// Rethrown as a socket timeout so run answers 408 just as for a timeout on the
				// client side.
				throw new SocketTimeoutException(reason);
			}
			// Any other status keeps the original ResponseException, which run wraps as unchecked
			// I/O.
			throw e;
		}
	}

	/**
	 * The first root cause's reason is the most telling, as "Text fields are not optimised…".
	 */
	@SuppressWarnings("unchecked")
	private static String reason(final Object error, final ResponseException e) {
		// For an error {"root_cause":[{"reason":"r1"}],"reason":"r0"} this returns "r1"; with no
		// root causes it returns "r0".
		if (error instanceof Map) {
			Map<String, Object> cause = (Map<String, Object>) error;
			final List<Map<String, Object>> rootCauses = (List<Map<String, Object>>) cause.get("root_cause");
			if (!Lists.isEmpty(rootCauses)) {
				cause = rootCauses.get(0);
			}
			// String.valueOf gives "null" when the chosen cause has no reason key.
			return String.valueOf(cause.get("reason"));
		}
		// A non-map error is returned as text; without any error body the exception's own message
		// is used.
		return error == null ? e.getMessage() : error.toString();
	}

	/**
	 * Searches the query's indexes. Over several names, days with no index are skipped.
	 */
	private Map<String, Object> search(final QueryMessage query, final String action, final Map<String, Object> body, final String... parameters) throws IOException {
		final String[] names = indexes(query);
		// The list is added to below, so it must be mutable.
		final List<String> list = Lists.of(parameters);
		// With a single name a missing index still fails with index_not_found, which request turns
		// into IllegalStateException.
		if (names.length > 1) {
			list.add("ignore_unavailable");
			list.add("true");
		}
		// Names are joined into one multi-index path; e.g. a and b give POST /a,b/_search.
		return request("POST", "/" + String.join(",", names) + "/" + action, body, list.toArray(new String[0]));
	}

	/**
	 * The configured time field between the start and end times, when a start is given.
	 */
	private Map<String, Object> filter(final QueryMessage query) {
		// A start time of zero or less means no time bound: every document matches and the end
		// time is ignored.
		if (query.startTime() <= 0) {
			return Maps.of("match_all", Maps.of());
		}
		// Both ends are inclusive epoch milliseconds; e.g. a start at March 7 midnight and an end
		// 3600000 later cover only that day's first hour.
		return Maps.of("range", Maps.of(timeField, Maps.of("gte", query.startTime(), "lte", query.endTime(), "format", "epoch_millis")));
	}

	/**
	 * Sorted on the time field, which an index may lack.
	 */
	private Map<String, Object> searchBody(final QueryMessage query, final int size) {
		// version makes the server return each hit's _version, which event reads; unmapped_type
		// date stops indexes without the field from failing the sort.
		return Maps.of(
				"query", filter(query),
				"size", size,
				"version", enableOptimisticConcurrencyControl,
				"sort", Lists.of(Maps.of(timeField, Maps.of("order", order(query) ? "asc" : "desc", "unmapped_type", "date"))));
	}

	private Map<String, Object> aggregationBody(final QueryMessage query, final Map<String, Object> aggregation) {
		// size 0 returns no hits, only the aggregation, which is always named result so
		// aggregation() can find it.
		return Maps.of("size", 0, "query", filter(query), "aggs", Maps.of("result", aggregation));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> aggregation(final Map<String, Object> response) {
		// Reads aggregations.result, so it works only on responses to bodies built by
		// aggregationBody.
		return (Map<String, Object>) ((Map<String, Object>) response.get("aggregations")).get("result");
	}

	private String keepalive() {
		// scrollKeepalive counts seconds; e.g. 60 becomes "60s", Elasticsearch's time-unit form.
		return scrollKeepalive + "s";
	}

	/**
	 * A search hit or a fetched document as an event.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> event(final QueryMessage query, final Map<String, Object> hit) {
		// A hit or document without _version is passed on with version 0.
		final Number version = (Number) hit.get("_version");
		// The source is flattened as the query asks, then enriched with the query's fields, the
		// index, id and version.
		return enrich(flatten(query, (Map<String, Object>) hit.get("_source")), (List<String>) query.get("fields"),
				(String) hit.get("_index"), (String) hit.get("_id"), version == null ? 0 : version.longValue());
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> events(final QueryMessage query, final Map<String, Object> response) {
		final List<Map<String, Object>> events = new ArrayList<>();
		// Reads hits.hits; with no matches the list is empty and so is the result.
		for (Map<String, Object> hit : (List<Map<String, Object>>) ((Map<String, Object>) response.get("hits")).get("hits")) {
			events.add(event(query, hit));
		}
		return events;
	}

	private void ok(final QueryMessage query, final Object body) {
		offer(message(body, query.metadata(), 200));
	}

	/**
	 * 204 for an empty list.
	 */
	private void okOrNoContent(final QueryMessage query, final List<?> list) {
		if (list.isEmpty()) {
			noContent(query);
		} else {
			ok(query, list);
		}
	}

	@Override
	protected void findOne(final QueryMessage query) {
		// With time-based indexes the day comes from the uuid through indexTime, so only one index
		// is read.
		final String uuid = query.uuid();
		final String name = usingTimeBasedIndex ? NameResolver.indexName(index, indexTime(uuid)) : index;
		run(query, () -> {
			final Map<String, Object> document = request("GET", "/" + name + "/_doc/" + uuid, null);
			// found is false for a missing document and absent from a bare 404 body; both reply
			// 204.
			if (Boolean.TRUE.equals(document.get("found"))) {
				ok(query, event(query, document));
			} else {
				noContent(query);
			}
		});
	}

	@Override
	protected void search(final QueryMessage query) {
		// A single request with size set to the query's limit, so all events come back in one
		// reply.
		run(query, () -> okOrNoContent(query, events(query, search(query, "_search", searchBody(query, query.limit())))));
	}

	/**
	 * Each page is one reply, then the 204 end marker.
	 */
	@Override
	protected void scroll(final QueryMessage query) {
		run(query, () -> {
			// The first page opens a scroll context that each later request renews for another
			// keepalive.
			Map<String, Object> response = search(query, "_search", searchBody(query, PageSize), "scroll", keepalive());
			try {
				// Each pass sends the page it has, then fetches the next; the loop stops at the
				// first empty page.
				for (List<Map<String, Object>> events = events(query, response); !events.isEmpty(); events = events(query, response)) {
					// Each page is its own 200 message carrying the query's metadata.
					put(message(events, query.metadata(), 200));
					// Each continuation uses the latest response's scroll id, as the server may
					// change it from page to page.
					response = request("POST", "/_search/scroll", Maps.of("scroll", keepalive(), "scroll_id", response.get("_scroll_id")));
				}
			} finally {
				// finally frees the server's scroll context even when fetching or sending a page
				// fails.
				clearScroll((String) response.get("_scroll_id"));
			}
			// The end marker goes out only after every page was sent and the scroll cleared.
			eos(query.metadata());
		});
	}

	private void clearScroll(final String scrollId) throws IOException {
		// The scroll id is sent as a one-element list, a body form the clear-scroll API takes.
		request("DELETE", "/_search/scroll", Maps.of("scroll_id", Lists.of(scrollId)));
	}

	@Override
	protected void count(final QueryMessage query) {
		// _count takes only a query, so size, sort and version are left out; the reply is
		// {"count": n}.
		run(query, () -> ok(query, Maps.of("count", search(query, "_count", Maps.of("query", filter(query))).get("count"))));
	}

	/**
	 * Every group of the fields' values, with its count, paged through a composite aggregation.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> groups(final QueryMessage query, final List<String> fields) throws IOException {
		final List<Object> sources = new ArrayList<>();
		// Each field becomes a terms source named after the field, so every bucket key maps field
		// to value.
		fields.forEach(field -> sources.add(Maps.of(field, Maps.of("terms", Maps.of("field", field)))));
		final Map<String, Object> composite = Maps.of("size", PageSize, "sources", sources);
		final List<Map<String, Object>> groups = new ArrayList<>();
		// One search request per pass, until a page is empty or has no after_key.
		for (;;) {
			final Map<String, Object> result = aggregation(search(query, "_search", aggregationBody(query, Maps.of("composite", composite))));
			final List<Map<String, Object>> buckets = (List<Map<String, Object>>) result.get("buckets");
			for (Map<String, Object> bucket : buckets) {
				// Copying the key into a LinkedHashMap keeps the source order and allows count to
				// be added; e.g. key {n:2} with doc_count 2 becomes {n:2, count:2}.
				final Map<String, Object> group = new LinkedHashMap<>((Map<String, Object>) bucket.get("key"));
				group.put("count", bucket.get("doc_count"));
				groups.add(group);
			}
			if (buckets.isEmpty() || result.get("after_key") == null) {
				return groups;
			}
			// The after key starts the next page just past this page's last group, so no group
			// repeats.
			composite.put("after", result.get("after_key"));
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> fields(final QueryMessage query) {
		return (List<String>) query.get("fields");
	}

	private static List<String> field(final QueryMessage query) {
		// Wrapping one field in a list lets single- and multi-field queries share the same code.
		return Lists.of((String) query.get("field"));
	}

	private void group(final QueryMessage query, final List<String> fields) {
		run(query, () -> okOrNoContent(query, groups(query, fields)));
	}

	/**
	 * A group without its count; a single field's value stands alone.
	 */
	private void distinct(final QueryMessage query, final List<String> fields) {
		run(query, () -> {
			final List<Object> values = new ArrayList<>();
			for (Map<String, Object> group : groups(query, fields)) {
				group.remove("count");
				// Dropping count leaves only values; e.g. with one field {msg.keyword:a, count:2}
				// becomes a, with two fields the map stays.
				values.add(fields.size() == 1 ? group.get(fields.get(0)) : group);
			}
			okOrNoContent(query, values);
		});
	}

	private void countGroups(final QueryMessage query, final List<String> fields) {
		// The count is the size of the full group list, fetched at one request per 1000 groups.
		run(query, () -> ok(query, Maps.of("count", groups(query, fields).size())));
	}

	@Override
	protected void group(final QueryMessage query) {
		group(query, field(query));
	}

	@Override
	protected void multiGroup(final QueryMessage query) {
		group(query, fields(query));
	}

	@Override
	protected void distinct(final QueryMessage query) {
		distinct(query, field(query));
	}

	@Override
	protected void multiDistinct(final QueryMessage query) {
		distinct(query, fields(query));
	}

	/**
	 * The server's count of distinct values.
	 */
	@Override
	protected void countDistinctValues(final QueryMessage query) {
		run(query, () -> {
			// cardinality is the server's approximate distinct count, unlike the multi-field
			// count, which lists every group.
			final Map<String, Object> cardinality = Maps.of("cardinality", Maps.of("field", query.get("field")));
			ok(query, Maps.of("count", aggregation(search(query, "_search", aggregationBody(query, cardinality))).get("value")));
		});
	}

	/**
	 * The count of distinct combinations of the fields' values.
	 */
	@Override
	protected void countMultiDistinctValues(final QueryMessage query) {
		countGroups(query, fields(query));
	}

	@Override
	protected void countGroups(final QueryMessage query) {
		countGroups(query, field(query));
	}

	@Override
	protected void countMultiGroups(final QueryMessage query) {
		countGroups(query, fields(query));
	}

	/**
	 * Buckets of the query's time field at a fixed interval; empty buckets are left out.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void timeGroup(final QueryMessage query) {
		run(query, () -> {
			// time_field and time_interval come straight from the query; a bad interval such as
			// "xx" makes the server answer 400, which request turns into BadInputException.
			final Map<String, Object> histogram = Maps.of("date_histogram", Maps.of(
					"field", query.get("time_field"), "fixed_interval", query.get("time_interval"), "min_doc_count", 1));
			final List<Map<String, Object>> buckets = new ArrayList<>();
			for (Map<String, Object> bucket : (List<Map<String, Object>>) aggregation(search(query, "_search", aggregationBody(query, histogram))).get("buckets")) {
				// Each bucket key is the bucket's start in epoch milliseconds; e.g. with a 1d
				// interval, midnight of March 7.
				buckets.add(Maps.of("time", bucket.get("key"), "count", bucket.get("doc_count")));
			}
			okOrNoContent(query, buckets);
		});
	}

	/**
	 * A page of events with the scroll id that continues it, or 204 once no events are left.
	 */
	private void page(final QueryMessage query, final Map<String, Object> response) throws IOException {
		// The id is read first so the context can be cleared when this page turns out empty.
		final String next = (String) response.get("_scroll_id");
		final List<Map<String, Object>> events = events(query, response);
		if (events.isEmpty()) {
			// Clearing frees the context as soon as it is used up, before the 204.
			clearScroll(next);
			noContent(query);
		} else {
			// The reply is {"events": [...], "next": id}; the client passes next back in its next
			// query to continue.
			ok(query, Maps.of("events", events, "next", next));
		}
	}

	@Override
	protected void searchStable(final QueryMessage query) {
		// The query's limit is the page size of this scroll, and page sends the first page.
		run(query, () -> page(query, search(query, "_search", searchBody(query, query.limit()), "scroll", keepalive())));
	}

	/**
	 * @return the usable scroll id of "next", else null once the 400 is sent
	 */
	private String next(final QueryMessage query) {
		// String.valueOf turns a missing or non-string value into text before the check.
		final String next = String.valueOf(query.get("next"));
		if (ElasticUtils.isValidScrollId(next)) {
			return next;
		}
		invalidParameterValue(query, "next");
		return null;
	}

	@Override
	protected void searchStableNext(final QueryMessage query) {
		final String next = next(query);
		if (next != null) {
			// Continuing needs no index names; the scroll id alone selects the context.
			run(query, () -> page(query, request("POST", "/_search/scroll", Maps.of("scroll", keepalive(), "scroll_id", next))));
		}
	}

	@Override
	protected void searchStableClear(final QueryMessage query) {
		final String next = next(query);
		if (next != null) {
			run(query, () -> {
				clearScroll(next);
				noContent(query);
			});
		}
	}
}
