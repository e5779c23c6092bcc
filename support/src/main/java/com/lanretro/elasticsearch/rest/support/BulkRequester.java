package com.lanretro.elasticsearch.rest.support;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.retry.RetryAfter;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Makes bulk requests using an {@link ElasticsearchClientFactory}.
 * The bulk API is used directly.
 * <p><i>Minor</i> retry support is provided via {@link RetryHelper}.</p>
 */
public abstract class BulkRequester {
    private static final Logger logger = LoggerFactory.getLogger(BulkRequester.class);
    private static final Logger lifecycle = LoggerFactory.getLogger("lifecycle");

    static final Marker LogVersion = MarkerFactory.getMarker("system/log");

    /**
     * HTTP status codes that we'll retry individual items in a bulk request.
     */
    private static final Set<Integer> itemRetryCodes =  Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
            404, // Not Found
            408, // Request Timeout
            409, // Conflict
            ClientUtils.SC_TOO_MANY_REQUESTS  // Too Many Requests
    )));

    /**
     * HTTP status codes that we'll retry a request.
     */
    private static final Set<Integer> requestRetryCodes =  Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
            404, // Not Found
            408, // Request Timeout
            ClientUtils.SC_TOO_MANY_REQUESTS  // Too Many Requests
    )));

    /**
     * @param statusCode is any value; 500-599 and the codes in <code>retryStatusCodes</code>
     * are recoverable
     * @param retryStatusCodes additional status codes that are presumed recoverable
     *
     * @return true if the status code represents one that we'd presume is
     * recoverable.
     */
    private static boolean isStatusCodeRecoverable(int statusCode, Set<Integer> retryStatusCodes) {
        return (statusCode >= 500 && statusCode <= 599) || (retryStatusCodes.contains(statusCode));
    }

    // Start instance

    private final ElasticsearchClientFactory factory;
    private final RetryHelper retryHelper;
    private final RetryHelper itemRetryHelper;
    private final String pipelineId;

    /**
     * Constructor.
     *
     * @param config The retry configuration, used for both the standard (whole request)
     * and the fast (individual item) retry settings. Never null.
     */
    public BulkRequester(ElasticsearchClientFactory factory, Map<String,Object> config, String pipelineId) {
        this.factory = Objects.requireNonNull(factory, "factory");
        Objects.requireNonNull(config, "config");
        this.retryHelper = RetryHelper.builder().standardSettings(config).build();
        this.itemRetryHelper = RetryHelper.builder().fastSettings(config).build();
        this.pipelineId = pipelineId;
    }

    public BulkRequester(ElasticsearchClientFactory factory, Map<String,Object> config) {
        this(factory, config, null);
    }

    protected abstract boolean itemFailureCallback(String reason, List<FlexMap> unrecoverableItemStatuses);

    protected abstract void overallFailureCallback(String reason);

    protected abstract void exceptionCallback(Exception e);

    private final AtomicInteger bulkCount = new AtomicInteger(0);

    /**
     * This makes a bulk request, retrying as needed. The supplied <code>operations</code>
     * list is modified by removing items that were successfully ingested by the server
     * and items that failed unrecoverably.
     * The request will be executed at least once, regardless.
     * <p>This method will retry the request completely <i>as-is</i> on exceptions
     * that are interpreted as recoverable errors (see {@link ClientUtils#isExceptionRecoverable(Exception)}.
     * For any recoverable individual operation failures, the retries will not consist of
     * the full bulk request of failed operations, but rather a fresh request consisting only of
     * the operations that failed with applicable status codes.</p>
     *
     * @param context A textual description that can be included in log entries.
     *
     * @param operations to perform. This list is modified. Must not be null or contain any nulls.
     * Unrecoverable item failures trigger the failure callback
     * ({@link #itemFailureCallback(String, List)}), whose result decides whether retries continue.
     *
     * @return The number of operations that were not successfully completed.
     * Will be zero upon success.
     */
    public final int request(String context, List<Operation> operations) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(operations, "operations");

        final String bulkContext = context + " bulk " + bulkCount.incrementAndGet();
        if (operations.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} had no operations", bulkContext);
            }
            return 0;
        }

        int incompleteCount = operations.size();
        int attempt = 0;
        final Set<Class<? extends Exception>> loggedExceptions = new HashSet<>();
        final RetryHelper.Backoff backoff = retryHelper.newBackoff();
        final RetryHelper.Backoff itemBackoff = itemRetryHelper.newBackoff();

        try {
            do {
                ++attempt;
                final String attemptContext = bulkContext + " attempt " + attempt;
                if (logger.isDebugEnabled()) {
                    logger.debug("{} with {} item(s)", attemptContext, operations.size());
                }

                long pauseMillis;

                try {
                    {
                        // Make the request
                        final String requestBody = ClientUtils.operationsToJSON(operations);
                        final Request request = new Request("POST", "/_bulk");
                        if (!Strings.isEmpty(pipelineId)) {
                            request.addParameter("pipeline", pipelineId);
                        }
                        request.setJsonEntity(requestBody);
                        final Response response = factory.get().performRequest(request);
                        if (response.getStatusLine().getStatusCode() != 200) {
                            throw new ResponseException(response);
                        }
                        final FlexMap responseMap = FlexMap.over(ClientUtils.responseToMap(response));

                        if (logger.isDebugEnabled()) {
                            logger.debug("{} - took {}ms", attemptContext, responseMap.getLong("took"));
                        }

                        boolean hasErrors = responseMap.getRequiredBoolean("errors");
                        if (!hasErrors) {
                            incompleteCount -= operations.size();
                            operations.clear();
                            // All done
                            break;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("{} had failures (possibly recoverable) - counts by status code: {}", attemptContext, ClientUtils.countsByStatus(operations, responseMap));
                        }

                        // At least one failure occurred
                        final Iterator<Operation> itOperations = operations.iterator();
                        final List<FlexMap> unrecoverableItemStatuses = new ArrayList<>();
                        final Map<Integer,Integer> unrecoverableStatusCounts = new TreeMap<>();

                        for (FlexMap item : responseMap.getRequiredFlexMaps("items")) {
                            itOperations.next();
                            final FlexMap itemStatus = item.getRequiredFlexMap("index");
                            final int itemStatusCode = itemStatus.getRequiredInteger("status");

                            if (itemStatusCode >= 200 && itemStatusCode <= 299) {
                                --incompleteCount;
                                itOperations.remove();
                            } else {
                                if (isStatusCodeRecoverable(itemStatusCode, itemRetryCodes)) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(
                                                "{} - failed item of type \"{}\" - status code {}",
                                                attemptContext,
                                                "index",
                                                itemStatusCode
                                        );
                                    }
                                } else {
                                    itOperations.remove();
                                    unrecoverableItemStatuses.add(itemStatus);
                                    // Keep track of each unrecoverable error for logging
                                    unrecoverableStatusCounts.merge(itemStatusCode, 1, (a, b) -> a + b);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(
                                                "{} - unrecoverable failed item of type \"{}\" - status code {} - {}",
                                                attemptContext,
                                                "index",
                                                itemStatusCode,
                                              Json.mapToString(itemStatus.raw())
                                        );
                                    }
                                }
                            }
                        }

                        if (! unrecoverableItemStatuses.isEmpty()) {
                            final String cause = "Bulk request had " + unrecoverableItemStatuses.size()
                                    + " unrecoverable item failure(s).";
                            final StringBuilder sb = new StringBuilder();
                            sb.append("Counts per status code:");
                            for (Map.Entry<Integer,Integer> entry : unrecoverableStatusCounts.entrySet()) {
                                sb.append("\n\t").append(entry.getKey()).append(" : ").append(entry.getValue());
                            }
                            final String counts = sb.toString();
                            logger.warn(
                                    "{} - {} {}",
                                    attemptContext,
                                    cause,
                                    counts);

                            if (!itemFailureCallback(cause, unrecoverableItemStatuses)) {
                                // Failure call-back indicates to stop retries
                                break;
                            }
                        }

                        if (operations.isEmpty()) {
                            // All done - with unrecoverable failures
                            break;
                        }

                        pauseMillis = itemBackoff.nextPauseMillis();
                        if (logger.isDebugEnabled()) {
                            logger.debug("{} - will retry {} item(s) in {}ms", attemptContext, operations.size(), pauseMillis);
                        }
                    }
                } catch (ResponseException e) {
                    final int statusCode = e.getResponse().getStatusLine().getStatusCode();
                    if (!isStatusCodeRecoverable(statusCode, requestRetryCodes)) {
                        logger.warn(
                                "{} - unrecoverable failed request: {}",
                                attemptContext,
                                e.getMessage()
                        );
                        overallFailureCallback("unrecoverable failed request: " + e.getMessage());
                        // Not a recoverable status code
                        break;
                    }

                    // Figure out how long to pause: use the Retry-After header if it is
                    // present and valid, otherwise fall back to the backoff.
                    String retryAfter = e.getResponse().getHeader("Retry-After");
                    if (retryAfter == null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("{} - No {} header - will pause based on backoff", attemptContext, "Retry-After");
                        }
                        pauseMillis = backoff.nextPauseMillis();
                    } else {
                        pauseMillis = RetryAfter.parseAsPauseMillis(retryAfter);
                        if (pauseMillis <= 0) {
                            // Unrecognized value
                            if (logger.isTraceEnabled()) {
                                logger.trace("{} - Bad {} header (will pause based on backoff): {}", attemptContext, "Retry-After", Strings.doubleQuote(retryAfter));
                            }
                            pauseMillis = backoff.nextPauseMillis();
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("{} - Will pause based on {} header: {}", attemptContext, "Retry-After", Strings.doubleQuote(retryAfter));
                            }
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} - possibly recoverable failed request (will retry in {} ms): {}", attemptContext, pauseMillis, e.getMessage());
                    }
                } catch (Exception e) {
                    if (!ClientUtils.isExceptionRecoverable(e)) {
                        logger.warn("{} - exception", attemptContext, e);
                        exceptionCallback(e);
                        // Unrecoverable exception
                        break;
                    }
                    pauseMillis = backoff.nextPauseMillis();
                    if (!loggedExceptions.contains(e.getClass())) {
                        loggedExceptions.add(e.getClass());
                        logger.warn("{} - exception (will retry in {}ms): {}", attemptContext, pauseMillis, Exceptions.details(e));
                        if (logger.isInfoEnabled()) {
                            logger.info("{} - exception (will retry in {}ms) with call stack", attemptContext, pauseMillis, e);
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("{} - exception (will retry in {}ms): {}", attemptContext, pauseMillis, Exceptions.details(e));
                        }
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("{} - sleeping {}ms before next attempt", attemptContext, pauseMillis);
                }
                Thread.sleep(pauseMillis);
            } while(true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("{} - sleep interrupted between retry attempts on attempt {} with {} item(s)", bulkContext, attempt, operations.size());
        }
        if (incompleteCount > 0) {
            logger.warn("{} - giving up after {} attempt(s) with {} incomplete item(s)", bulkContext, attempt, incompleteCount);
        }
        return incompleteCount;
    }

    /**
     * Query the server to get its version information.
     *
     * @return The server's {@code version.number}, or {@code "6"} if it could not be determined.
     */
    public String getElasticsearchVersion() {
        try {
            Request request = new Request("GET", "/");
            Response response = factory.get().performRequest(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                final Map<String,Object> map = ClientUtils.responseToMap(response);
                if (map != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Elasticsearch info: {}", Json.mapToString(map));
                    }
                    Map<String,Object> version = (Map<String,Object>) Message.cast(map.get("version"));
                    if (version != null) {
                        lifecycle.info(LogVersion, "Elasticsearch version: {}", Json.format(version));
                        return (String)version.get("number");
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to get the Elasticsearch version", e);
        }
        lifecycle.warn(LogVersion, "Unable to get the Elasticsearch version");
        return "6";
    }
}
// end class BulkRequester
