/*
 * Routes decoded query messages to Elasticsearch search operations and answers each failure with a
 * status-coded reply. consume decodes a message, sets a logging context and hands the data to
 * execute. execute checks the limit and dispatches on the numeric "id" field to abstract
 * operations that subclasses implement; exceptions that reach consume become 400, 404 or 500
 * replies. Subclasses call indexes to find which index names a query covers, and a time-based
 * index name becomes one name per day of the query's time range. enrich, flatten and the reply
 * helpers shape outgoing documents and error messages, which leave through offer, or through put
 * in eos.
 */
package com.lanretro.elasticsearch;

import com.lanretro.elasticsearch.support.ElasticUtils;
import com.lanretro.elasticsearch.support.NameResolver;
import com.lanretro.lib.app.DaemonThreadPoolExecutor;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.QueryMessage;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleQuery;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;
import com.lanretro.lib.util.Uuid;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElasticsearchModule extends TransformerModule<Message, Message> {

    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchModule.class);

    /**
     * Configuration key for a single index; when present it takes precedence over the list under
     * IndexListName.
     */
    private static final String IndexName = "index";
    private static final String IndexListName = "indexes";
    /**
     * Query key that overrides the configured indexes with one name or a list of names, each
     * lowercased before use.
     */
    private static final String DatabaseName = "database";

    /**
     * Result field for the document version; enrich adds it only when optimistic concurrency
     * control is enabled.
     */
    private static final String OptimisticConcurrencyControlField = "_version";

    /**
     * Used both as the configuration key for timeField and, in execute, as the query parameter a
     * time-group request must carry.
     */
    private static final String TimeField = "time_field";
    private static final String TimeFieldDefault = "time";
    protected final String timeField;

    private static final String MaxLimitField = "max_limit";
    private static final String ScrollKeepalive = "scroll_keepalive";

    /**
     * Upper bound on a search page; a positive limit above it gets a 413 reply instead of a
     * search.
     */
    private static final int MaxLimitDefault = 10_000;
    /**
     * Used when the configuration has no scroll_keepalive; the value is only stored here for
     * subclasses.
     */
    private static final int DefaultKeepalive = 60;

    private final int maxLimit;
    protected final int scrollKeepalive;

    protected final boolean enableOptimisticConcurrencyControl;

    /**
     * Never empty, because defaultIndexes(config) throws rather than return an empty list from the
     * "indexes" key; index holds its first element.
     */
    private final List<String> defaultIndexes;
    protected final String index;

    protected final ThreadPoolExecutor pool;

    /**
     * Derived from the first configured index only, even when several are configured.
     */
    protected final boolean usingTimeBasedIndex;

    protected ElasticsearchModule(final Settings config,
                                  final Source<Message> source,
                                  final Sink<Message> sink) {

        super(config, source, sink);

        this.timeField = config.getString(TimeField, TimeFieldDefault);
        this.maxLimit = config.get(MaxLimitField, MaxLimitDefault);

        this.scrollKeepalive = config.get(ScrollKeepalive, DefaultKeepalive);

        this.pool = new DaemonThreadPoolExecutor(config);

        this.defaultIndexes = defaultIndexes(config);
        // Must run before usingTimeBasedIndex is computed, which reads this.index.
        this.index = defaultIndexes.get(0);

        this.usingTimeBasedIndex = NameResolver.timeBasedIndex(this.index);

        // Off unless the configuration sets the key; it controls whether enrich adds the version
        // field.
        this.enableOptimisticConcurrencyControl = config.get("enable_optimistic_concurrency_control", false);
    }

    /**
     * Formats with ElasticUtils.DailyIndexFormat, whereas the per-day names built in indexes(base,
     * from, to) use LocalDate.toString instead.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(ElasticUtils.DailyIndexFormat);

    /**
     * Derives a day string from the time stored in a UUID document id, converted in the system
     * default zone. For "prefix:<uuid>" the text after the first colon is parsed; a colon at
     * position 0 is not taken as a prefix, so the whole id goes to UUID.fromString, which throws
     * IllegalArgumentException on it.
     */
    protected static String indexTime(final String docId) {
        int pos = docId.indexOf(':');
        UUID uuid = pos > 0 ? UUID.fromString(docId.substring(pos + 1)) : UUID.fromString(docId);
        long time = Uuid.getTime(uuid);
        return dateFormat.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()));
    }

    @Override
    protected void consume(final Message msg) {
        // Read before decoding so that serverError still has the metadata if decode or execute
        // fails.
        final Map<String, Object> meta = msg.metadata();
        // The MDC context is cleared in finally, so values from this message do not carry over to
        // the next one handled on the same thread.
        ElasticUtils.setMDCContext(msg); // for logback and traceability
        try {
            // Exceptions map to replies: IOException is an undecodable request (400, code -1);
            // IllegalStateException, as thrown by indexes, becomes 404; BadInputException keeps
            // its own message and code; anything else, including StackOverflowError, becomes 500.
            execute(msg.decode(), meta);
        } catch (IOException e) {
            logger.warn("Unable to decode a request: {}", msg, e);
            badRequest("Invalid request object", -1, msg); // bad request
        } catch (IllegalStateException e) {
            indexNotFound(e.getMessage(), msg); // index/database not found
        } catch (BadInputException e) {
            badRequest(e.getMessage(), e.getCode(), msg); // request headers or parameters are found to be bad
        } catch (Exception | StackOverflowError e) {
            serverError("consume", meta, e); // internal server error
        } finally {
            ElasticUtils.clearMDCContext(); // for logback and traceability
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> defaultIndexes(final Settings config) {
        if (config.contains(IndexName)) {
            return Collections.singletonList((String) config.get(IndexName));
        }
        final List list = config.get(IndexListName);
        if (!Lists.isEmpty(list)) {
            final List<String> indexes = new ArrayList<>(list.size());
            // Only the first element's type is checked: if it is a map, every element's "name"
            // entry is taken via toString; if it is a string, every element is cast to String.
            if (list.get(0) instanceof Map) {
                list.forEach(entity -> indexes.add(((Map) entity).get("name").toString()));
            } else if (list.get(0) instanceof String) {
                list.forEach(entity -> indexes.add((String) entity));
            } else {
                throw new IllegalArgumentException("Illegal indexes configuration");
            }
            return indexes;
        }
        throw new IllegalArgumentException("Missing index[es] configuration");
    }

    /**
     * Validates request parameters for each request type before calling the matching abstract
     * operation; failures are answered here as 400 or 413 replies and no exception is thrown for
     * them.
     */
    private final void execute(final Object data,
                               final Map<String, Object> meta) {

        final QueryMessage query = SimpleQuery.withMeta(data, meta);

        if (logger.isInfoEnabled()) {
            logger.info("query: {}", query);
        }

        // A negative limit is rejected with code 3 before dispatch, whatever the request type;
        // when "id" is absent the switch below uses 2, the count request.
        if (query.limit() < 0) {
            badRequest("Illegal limit value: " + query.limit(), 3, query);
            return;
        }
        // request type, defaults to count
        switch ((Integer) query.get("id", 2)) {
            // Needs a uuid; IllegalArgumentException or UnsupportedOperationException from findOne
            // becomes a 400 with code 1, while other exceptions propagate to consume.
            case 0: // find
                String uuid = query.uuid();
                if (uuid == null) {
                    missingRequiredParameters(query, "uuid");
                    break;
                }
                try {
                    findOne(query);
                } catch (IllegalArgumentException | UnsupportedOperationException ex) {
                    badRequest(ex.toString(), 1, query);
                }
                break;
            // A limit of 0 scrolls through all results; a positive limit up to maxLimit runs one
            // search. With the default maximum, limit 10001 is answered with 413.
            case 1: // search
                if (query.limit() > 0) {
                    if (query.limit() > maxLimit) {
                        searchRequestTooLarge("Illegal limit value: " + query.limit(), query);
                        break;
                    }
                    search(query);
                } else {
                    scroll(query);
                }
                break;
            case 2: // count
                count(query);
                break;
            // In this case and the next three, "field" takes precedence over "fields" when both
            // are present; neither gives a 400 naming both.
            case 3: // group
                if (query.contains("field")) {
                    group(query);
                } else if (query.contains("fields")) {
                    multiGroup(query);
                } else {
                    missingRequiredParameters(query, "field", "fields");
                }
                break;
            case 4: // distinct
                if (query.contains("field")) {
                    distinct(query);
                } else if (query.contains("fields")) {
                    multiDistinct(query);
                } else {
                    missingRequiredParameters(query, "field", "fields");
                }
                break;
            case 5: // count distinct values
                if (query.contains("field")) {
                    countDistinctValues(query);
                } else if (query.contains("fields")) {
                    countMultiDistinctValues(query);
                } else {
                    missingRequiredParameters(query, "field", "fields");
                }
                break;
            case 6: // count groups
                if (query.contains("field")) {
                    countGroups(query);
                } else if (query.contains("fields")) {
                    countMultiGroups(query);
                } else {
                    missingRequiredParameters(query, "field", "fields");
                }
                break;
            // Both the time field and "time_interval" must be present; the error names both even
            // if only one is missing.
            case 7: // time group
                if (query.contains(TimeField) && query.contains("time_interval")) {
                    timeGroup(query);
                } else {
                    missingRequiredParameters(query, TimeField, "time_interval");
                }
                break;
            // Unlike case 1, a limit of 0 is not a scroll here: an absent raw "limit" gives
            // missing parameter (code -2), a present one that yields 0 gives invalid value (code
            // -3).
            case 20: // stable search
                if (query.limit() > 0) {
                    if (query.limit() <= maxLimit) {
                        searchStable(query);
                    } else {
                        searchRequestTooLarge("Illegal limit value: " + query.limit(), query);
                    }
                } else {
                    Object limit = query.get("limit");
                    if (limit == null) {
                        missingRequiredParameters(query, "limit");
                    } else {
                        invalidParameterValue(query, "limit");
                    }
                }
                break;
            // Next-page and clear requests both need the "next" parameter carried from an earlier
            // stable search.
            case 21: // stable search, next page
                if (query.contains("next")) {
                    searchStableNext(query);
                } else {
                    missingRequiredParameters(query, "next");
                }
                break;
            case 22: // stable search, clear
                if (query.contains("next")) {
                    searchStableClear(query);
                } else {
                    missingRequiredParameters(query, "next");
                }
                break;
            // Unknown ids get a 400 with code 2, naming the raw "id" value.
            default:
                badRequest("Illegal search request: " + query.get("id"), 2, query);
                break;
        }
    }

    protected abstract void multiGroup(QueryMessage query);

    protected abstract void group(QueryMessage query);

    protected abstract void count(QueryMessage query);

    protected abstract void countMultiDistinctValues(QueryMessage query);

    protected abstract void countDistinctValues(QueryMessage query);

    protected abstract void countMultiGroups(QueryMessage query);

    protected abstract void countGroups(QueryMessage query);

    protected abstract void multiDistinct(QueryMessage query);

    protected abstract void distinct(QueryMessage query);

    protected abstract void timeGroup(QueryMessage query);

    protected abstract void scroll(QueryMessage query);

    protected abstract void search(QueryMessage query);

    protected abstract void findOne(QueryMessage query);

    protected abstract void searchStable(QueryMessage query);

    protected abstract void searchStableNext(QueryMessage query);

    protected abstract void searchStableClear(QueryMessage query);

    /**
     * A null source yields a new empty map; with no field list the given map itself is returned,
     * so enrich's puts go into the caller's map.
     */
    private static Map<String, Object> project(final Map<String, Object> source, final List<String> fields) {
        if (source == null) return new LinkedHashMap<>();
        if (Lists.isEmpty(fields)) {
            return source;
        }
        else return Maps.project(source, fields);
    }

    /**
     * Builds the outgoing event from the projected source; "uuid" and "log_name" are written after
     * projection and replace any source fields of the same names.
     */
    protected Map<String, Object> enrich(final Map<String, Object> source, final List<String> fields, final String index, final String uuid, final long version) {

        final Map<String, Object> event = project(source, fields);

        event.put("uuid", uuid);
        event.put("log_name", index);

        // The version is added only with control enabled and when the caller wants all fields or
        // lists "_version" explicitly.
        if (enableOptimisticConcurrencyControl && (Lists.isEmpty(fields) || fields.contains(OptimisticConcurrencyControlField))) {
            event.put(OptimisticConcurrencyControlField, version);
        }

        return event;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> flatten(final QueryMessage query, final Map<String, Object> source) {
        return Boolean.TRUE.equals(query.get("flatten")) ? Maps.flatten(source) : source;
    }

    /**
     * Resolves the index names for a query; an empty result is thrown as IllegalStateException,
     * which consume answers with 404.
     */
    protected String[] indexes(final QueryMessage query) {
        String[] list = findIndexes(query);
        if (list.length == 0)
            // throw exception to return code 404 back to client
            throw new IllegalStateException(String.format("No index found for the given time range: [%s:%s]", TimeUtils.toIso8601String(query.startTime()), TimeUtils.toIso8601String(query.endTime())));
        else return list;
    }

    @SuppressWarnings("unchecked")
    private String[] findIndexes(final QueryMessage query) {

        final Object database = query.get(DatabaseName);
        final List<String> list;

        if (database instanceof List) {
            final List<String> databases = (List<String>) database;
            list = new ArrayList<>(databases.size());
            databases.forEach(index -> Collections.addAll(list, indexes(query, index.toLowerCase())));
            return list.toArray(new String[0]);
        }

        if (database instanceof String) {
            return indexes(query, ((String) database).toLowerCase());
        }

        if (defaultIndexes.size() > 1) {
            list = new ArrayList<>(defaultIndexes.size());
            defaultIndexes.forEach(index -> Collections.addAll(list, indexes(query, index)));
            return list.toArray(new String[0]);
        }

        return indexes(query, this.index);
    }

    /**
     * Time-based names are expanded into daily names only when the query's start time is positive;
     * otherwise the name is returned as given.
     */
    private static String[] indexes(final QueryMessage query, final String indexName) {
        if (NameResolver.timeBasedIndex(indexName)) {
            long start = query.startTime();
            if (start > 0) return indexes(NameResolver.indexBaseName(indexName), start, query.endTime());
        }
        return indexes(indexName);
    }

    /**
     * The day count is inclusive: an end two calendar days after the start gives days = 3 and
     * names base+s, base+s+1, base+s+2, each day in LocalDate's ISO form.
     */
    private static String[] indexes(final String base, final long from, final long to) {

        ZoneId zone = ZoneId.systemDefault();
        LocalDate s = LocalDateTime.ofInstant(Instant.ofEpochMilli(from), zone).toLocalDate();
        LocalDate e = LocalDateTime.ofInstant(Instant.ofEpochMilli(to), zone).toLocalDate();

        int days = ((int) (e.toEpochDay() - s.toEpochDay())) + 1;

        // A range of 365 days or more, or an end day before the start day (days <= 0), falls back
        // to the bare base name.
        if (days > 0 && days < 365) {
            String[] indexes = new String[days];
            for (int i = 0; i < days; i++) {
                indexes[i] = base + s.plusDays(i).toString();
            }
            if (logger.isInfoEnabled())
                logger.info("using indexes: {}", Arrays.toString(indexes));
            return indexes;
        }

        if (logger.isInfoEnabled())
            logger.info("using index: {}", base);

        return indexes(base);
    }

    private static String[] indexes(final String name) {
        return new String[]{name};
    }

    /**
     * True for ascending order, which is also what a query without an order gets.
     */
    protected static final boolean order(final QueryMessage query) {
        return query.order(QueryMessage.Order.asc) == QueryMessage.Order.asc;
    }

    /**
     * Replies 204 with no body, reusing the request's metadata, through non-blocking offer.
     */
    protected final void noContent(final Message msg) {
        if (logger.isDebugEnabled())
            logger.debug("{}: no data found", msg);
        offer(message(null, msg.metadata(), 204));
    }

    /**
     * Sends the 204 end marker with blocking put; on interrupt the thread's interrupt flag is
     * restored and the marker is not sent.
     */
    protected final void eos(final Map<String, Object> meta) {
        try {
            put(message(null, meta, 204));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted during put()");
        }
    }

    /**
     * Client error code -2 marks missing parameters; invalidParameterValue uses -3 and a failed
     * decode uses -1.
     */
    protected final void missingRequiredParameters(final Message msg, final String... attr) {
        final String text = "Missing required parameter(s): " + Strings.arrayToString(attr);
        badRequest(text, -2, msg);
    }

    protected final void badRequest(final String text, final int code, final Message msg) {
        reply(400, text, code, msg);
    }

    protected final void invalidParameterValue(final Message msg, final String field) {
        badRequest("Invalid parameter value: " + field, -3, msg);
    }

    private final void searchRequestTooLarge(final String text, final Message msg) {
        // Both the HTTP status and the client code are 413.
        reply(413, text, 413, msg);
    }

    /**
     * Status 500 with client code 1 and the caller's own text, unlike serverError's generic body.
     */
    protected final void internalServerError(final String text, final Message msg) {
        reply(500, text, 1, msg);
    }

    /**
     * The reply body holds only a generic message; exception details go to the warn log, and the
     * full stack trace only at debug level.
     */
    protected final void serverError(final String context, final Map<String, Object> meta, final Throwable e) {
        logger.warn("{} - {}. unable to process request. meta: {}. error: {}", name, context, meta, Exceptions.details(e));
        if (logger.isDebugEnabled())
            logger.debug(e.getMessage(), e);
        offer(message(Maps.of("message", "Unable to process the request"), meta, 500));
    }

    protected final void requestTimeout(final String text, final Message msg) {
        // Both the HTTP status and the client code are 408.
        reply(408, text, 408, msg);
    }

    /**
     * Shares code 1 with internalServerError; the 404 status tells them apart.
     */
    private final void indexNotFound(final String text, final Message msg) {
        reply(404, text, 1, msg);
    }

    /**
     * Each error reply goes through here: the body carries "message" and "code", the status
     * travels beside it, and the request's metadata is reused so the reply can be matched to its
     * request.
     */
    protected final void reply(final int status, final String text, final int code, final Message msg) {
        logger.warn("Unable to fulfill the request: {}, status {}/{}: {}", msg, status, code, text);
        offer(message(Maps.of("message", text, "code", code), msg.metadata(), status));
    }
}
