/*
 * Helpers for the Elasticsearch low-level REST client: they turn JSON response bodies into maps,
 * write Operation lists as a newline-delimited bulk request body, count per-item status codes from
 * a bulk response, and sort exceptions into retryable and not. The methods share no state beyond
 * constants and a logger. countsByStatus expects the operation list to line up one-to-one, by
 * position, with the response's items.
 */
package com.lanretro.elasticsearch.rest.support;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientUtils {
    private ClientUtils() {
    }

    private static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String MEDIA_TYPE_JSON = "application/json";
    /**
     * isExceptionRecoverable does not treat this status as retryable, because only 5xx passes
     * there.
     */
    public static final int SC_TOO_MANY_REQUESTS = 429;
    public static final String VERB_GET = "GET";
    public static final String VERB_POST = "POST";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> responseToMap(Response response) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            logger.debug("responseToMap - no entity; returning null");
            return null;
        }
        // Any Content-Type that starts with application/json passes, so "application/json;
        // charset=UTF-8" is accepted. Anything else returns null without parsing.
        if (!response.getHeader(HEADER_CONTENT_TYPE).startsWith(MEDIA_TYPE_JSON)) {
            if (logger.isDebugEnabled()) {
                logger.debug("responseToMap - wrong Content-Type - expected \"{}\", got \"{}\" - returning null",
                        MEDIA_TYPE_JSON, response.getHeader(HEADER_CONTENT_TYPE));
            }
            return null;
        }
        try (InputStream is = response.getEntity().getContent()) {
            // If the parser returns something other than a Map, such as a top-level JSON array,
            // this cast throws ClassCastException.
            return (Map<String, Object>) JsonStreamParser.to(is);
        } catch (IOException e) {
            // Failures while reading or closing the stream are rethrown with the original
            // IOException as the cause.
            throw new ClientException("Failed to parse response body as JSON Object", e);
        }
    }

    public static Map<Integer, Integer> countsByStatus(List<Operation> operations, FlexMap bulkResponseBody) {
        Map<Integer, Integer> statusCounts = new TreeMap<>();

        Iterator<Operation> itOperations = operations.iterator();
        // Items pair with operations by position, and each item advances the iterator once. The
        // list needs at least as many operations as there are items, or next() throws
        // NoSuchElementException.
        for (FlexMap item : bulkResponseBody.getRequiredFlexMaps("items")) {
            itOperations.next();
            // each item holds its result under "index", e.g. "status": 201
            FlexMap itemStatus = item.getRequiredFlexMap("index");
            int itemStatusCode = itemStatus.getRequiredInteger("status");
            // The TreeMap keeps codes sorted, so items with statuses 201, 201 and 409 give {201=2,
            // 409=1}.
            statusCounts.merge(itemStatusCode, 1, Integer::sum);
        }
        return statusCounts;
    }

    public static String operationsToJSON(List<Operation> operations) {
        StringBuilder sb = new StringBuilder();
        for (Operation operation : operations) {
            // Each operation writes an action line, then a document line when source is non-null.
            // Every line ends in a newline, including the last, as the bulk format requires.
            sb.append(Json.mapToString(operation.opTypeWithMetadata)).append('\n');
            if (operation.source != null)
                sb.append(Json.mapToString(operation.source)).append('\n');
        }
        return sb.toString();
    }

    public static boolean isExceptionRecoverable(Exception e) {
        if (e instanceof IOException) {
            if (e instanceof ClientProtocolException) {
                return false;
            }
            if (e instanceof SSLException) {
                return false;
            }
            // This catches SSL failures wrapped inside some other IOException.
            if (e.getCause() instanceof SSLException) {
                return false;
            }
            // Only an exact IOException that wraps a SocketException is rejected. Subclasses with
            // that cause fall through to the checks below.
            if (e.getClass().equals(IOException.class) && e.getCause() instanceof SocketException) {
                return false;
            }
            // ResponseException is an IOException, so it reaches this check only after the SSL
            // checks. A 503 returns true; a 404 or 429 returns false.
            if (e instanceof ResponseException) {
                ResponseException re = (ResponseException)(e);
                int status = re.getResponse().getStatusLine().getStatusCode();
                return (status >= 500 && status <= 599);
            }
            // Other I/O failures, such as a SocketTimeoutException, count as transient.
            return true;
        }
        return false;
    }
}
