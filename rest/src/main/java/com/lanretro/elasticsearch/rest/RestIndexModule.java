/*
 * Sends events to Elasticsearch through the bulk API. Every forward overload turns its events into
 * Operations and passes them to sendToElasticsearch. That method numbers the batch, posts it
 * through an ExitingBulkRequester and records success and failure counts in the statistics. Each
 * Operation gets an index name resolved from the configured index, the event's log time and the
 * metadata, and the event's uuid as its id. Failures reach failMessage, which adds a dump of the
 * connection settings, and then end in a thrown Error or an abnormal exit. init must run before
 * forwarding, because only init sets the version placed in each Operation.
 */
package com.lanretro.elasticsearch.rest;

import com.lanretro.elasticsearch.rest.support.BulkRequester;
import com.lanretro.elasticsearch.rest.support.ElasticsearchClientFactory;
import com.lanretro.elasticsearch.rest.support.ElasticsearchClientModule;
import com.lanretro.elasticsearch.rest.support.Operation;
import com.lanretro.elasticsearch.support.NameResolver;
import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Strings;

import java.net.SocketException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages to elasticsearch using the bulk REST API.
 */
public class RestIndexModule extends ForwarderModule {

	private static final Logger logger = LoggerFactory.getLogger(RestIndexModule.class);

	private final ElasticsearchClientFactory factory;
	private final BulkRequester bulkRequester;
	private final String index;
	private final String type;
	private final String pipelineId;
	/**
	 * Not final because init fills it from the cluster; until then every Operation built by
	 * eventToOperation carries null here.
	 */
	private String version;
	private final ForwarderStatistics stats;

	public RestIndexModule(final ElasticsearchClientFactory factory, Settings settings, Source<Message> source) {
		super(settings, source);
		stats = new ForwarderStatistics(settings);
		this.factory = factory;
		// Resolved before the requester is built because the requester's constructor receives it.
		pipelineId = getPipelineId(settings);

		// The requester is an inner class created before index and type are assigned; it reads
		// them, through failMessage, only when a callback fires during a request.
		bulkRequester = new ExitingBulkRequester(factory, settings.toMap(), pipelineId);

		index = (String)settings.mustGet("index");
		// Falls back to "_doc" when no type is configured.
		type = settings.getString("type", "_doc");
	}

	public RestIndexModule(Settings settings, Source<Message> source) {
		// Takes the client factory from the client module named by the "client" setting, then
		// delegates.
		this(ElasticsearchClientModule.instance((String) settings.get("client")).factory(), settings, source);
	}

	@Override
	public void init() throws Exception {
		super.init();
		stats.register(statistics());
		// Must happen after super.init so the requester can reach the cluster; the value feeds
		// every later Operation.
		version = bulkRequester.getElasticsearchVersion();
	}

	protected void forward(MessageList messages) {
		// Convert each message to an operation and post them together as one batch.
		List<Operation> operations = new ArrayList<>(messages.size());
		for(Message msg : messages) {
			// Each message supplies its own metadata, so messages in one list can resolve to
			// different indices.
			operations.add(eventToOperation(msg.toMap(), msg.metadata()));
		}
		sendToElasticsearch(operations);
	}

	protected void forward(Map<String,Object> event, Map<String,Object> metadata) {
		Operation op = eventToOperation(event, metadata);
		// A single event is still posted as a one-element bulk batch.
		sendToElasticsearch(Lists.of(op));
	}

	protected void forward(Collection<Map<String,Object>> events, Map<String,Object> metadata) {
		List<Operation> operations = new ArrayList<>(events.size());
		for(Map<String,Object> event : events) {
			// All events share the one metadata map, but the index name is still resolved per
			// event from its log time.
			operations.add(eventToOperation(event, metadata));
		}
		sendToElasticsearch(operations);
	}

	protected void forward(MessageBatch msg) {
		// Decodes the batch into its events and reuses the collection overload with the batch's
		// metadata.
		forward(msg.decode(), msg.metadata());
	}

	/**
	 * A bulk operation requester that fails the forwarder when item- or overall-failures occur.
	 */
	private class ExitingBulkRequester extends BulkRequester {
		ExitingBulkRequester(ElasticsearchClientFactory factory, Map<String,Object> config, String pipelineId) {
			super(factory, config, pipelineId);
		}

		/**
		 * Only 400 items whose error type is mapper_parsing_exception are ignorable. Example:
		 * three statuses, two mapper errors and one 409. ignorableCount is 2, not 3, so an Error
		 * is thrown. firstUnrecoverable stays null because 409 is not 400, so the report is just
		 * the cause.
		 */
		protected boolean itemFailureCallback(String cause, List<FlexMap> itemStatuses) {
			if(itemStatuses.isEmpty()) {
				// With no item statuses there is nothing to inspect, so the whole request is
				// treated as failed.
				initiateAbnormalExit(failMessage(cause));
			} else {
				// If every failure is a mapper parsing error, we ignore it because
				// we are intentionally letting events through that don't match the mapping.
				// Yes, that means we ignore a small amount of real errors.  These can still be
				// checked by looking at the warning log.
				int ignorableCount = 0;
				FlexMap firstUnrecoverable = null;
				for(FlexMap itemStatus : itemStatuses) {
					int itemStatusCode = itemStatus.getRequiredInteger("status");
					if(itemStatusCode == 400) {
						FlexMap error = itemStatus.getFlexMap("error");
						if(error != null) {
							String type = error.getString("type");
							if("mapper_parsing_exception".equals(type)) {
								++ignorableCount;
								logger.warn(
									"Ignoring mapper parsing error. Reason: {}. Full item status: {}",
									Strings.doubleQuote(error.getString("reason")),
									Json.mapToString(itemStatus.raw()));
							} else if(firstUnrecoverable == null) {
								// Only the first 400 item with a non-mapper error is kept for the
								// report; non-400 items count as non-ignorable but are never
								// stored here.
								firstUnrecoverable = itemStatus;
							}
						}
					}
				}

				// If any item failed with a non-ignorable error, then die now.
				if(ignorableCount != itemStatuses.size()) {
					String report;
					if(firstUnrecoverable == null) {
						report = cause;
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append(cause);
						FlexMap error = firstUnrecoverable.getFlexMap("error");
						if(error != null) {
							String reason = error.getString("reason");
							if(reason != null) {
								sb.append(" First failed item's failure reason: \"").append(reason).append("\".");
							}
						}
						sb.append(" First failed item's full status: ").append(Json.mapToString(firstUnrecoverable.raw()));
						report = sb.toString();
					}
					// An Error, not an Exception, so the catch in sendToElasticsearch does not
					// absorb it.
					throw new Error(failMessage(report));
				}
			}
			// Reached only after an abnormal exit has been started for empty statuses, or when
			// every item was an ignorable mapper error.
			return false;
		}

		protected void overallFailureCallback(String cause) {
			throw new Error(failMessage(cause));
		}

		protected void exceptionCallback(Exception cause) {
			// The original exception is kept as the Error's cause so its stack trace survives.
			throw new Error(failMessage(exceptionMessage(cause)), cause);
		}
	}

	/**
	 * Turns common connection exceptions into hints based on the SSL settings; any other exception
	 * falls through to the generic friendly message.
	 */
	private String exceptionMessage(Exception exception) {
		Objects.requireNonNull(exception, "exception");
		// Tested before SSLException because SSLHandshakeException is a subclass of it and would
		// otherwise take the more general branch.
		if(exception instanceof SSLHandshakeException) {
			if(factory.useSSL()) {
				if(factory.getTrustCertPath() == null) {
					return "SSL handshake problem. Try supplying the server's SSL certificate in SSL Certificate Path or disable SSL verification. This forwarder is configured to use SSL and it is likely Elasticsearch is using self-signed certificates.";
				} else {
					return "SSL handshake problem. The certificate on the Elasticsearch node cannot be validated against to the certificate supplied in the SSL Certificate Path. Try changing the supplied certificate or disabling SSL verification.";
				}
			} else {
				return "SSL handshake problem. This forwarder is not configured to use SSL, but somehow experienced an SSL handshake problem anyway.";
			}
		} else if(exception instanceof SSLException) {
			if(factory.useSSL()) {
				return "SSL problem. This forwarder is configured to use SSL but it is likely the Elasticsearch cluster or node is not using SSL.";
			} else {
				return "SSL problem. This forwarder is not configured to use SSL, but somehow experienced an SSL problem anyway.";
			}
		} else if(exception instanceof SocketException) {
			if(factory.useSSL()) {
				return "Socket problem. This forwarder is configured to use SSL, and there could be an SSL misconfiguration in the Elasticsearch cluster or node.";
			} else {
				return "Socket problem. This forwarder is not configured to use SSL, but it is likely the Elasticsearch cluster or node is using SSL.";
			}
		}
		return Exceptions.friendlyMessage(exception);
	}

	/**
	 * Appends a multi-line settings report to the given message so any failure shows the
	 * configuration it ran with.
	 */
	private String failMessage(String baseMessage) {
		Objects.requireNonNull(baseMessage, "baseMessage");
		StringBuilder sb = new StringBuilder();
		sb.append(baseMessage);
		sb.append("\nDouble-check settings:");
		sb.append("\n    * Use SSL: ").append(factory.useSSL());
		sb.append("\n    * Use SSL Verification: ").append(factory.useSSLVerification());
		// Verification is reported as ignored when SSL is off, or when a certificate path takes
		// its place.
		if(!factory.useSSL()) {
			sb.append("\n      (ignored because SSL is not enabled)");
		} else if(factory.getTrustCertPath() != null) {
			sb.append("\n      (ignored because SSL Certificate Path is supplied)");
		}
		sb.append("\n    * SSL Certificate Path");
		if(factory.getTrustCertPath() == null) {
			sb.append(" not specified");
		} else {
			sb.append(": ").append(factory.getTrustCertPath());
			if(!factory.useSSL()) {
				sb.append("\n      (ignored because SSL is not enabled)");
			}
		}
		sb.append("\n    * Hosts: \"").append(factory.getHosts()).append('"');
		sb.append("\n      Resulting Host URL(s):");
		// Lists the hosts the factory actually resolved, which can differ from the raw Hosts
		// string above.
		for(HttpHost host : factory.getActualHosts()) {
			sb.append(" ").append(host.toString());
		}
		String username = factory.getUsername();
		if(username == null || username.isEmpty()) {
			sb.append("\n    * No username and password credentials");
		} else {
			sb.append("\n    * Username: \"").append(username).append('"');
			// Only the presence of a password is reported, never its value.
			sb.append("\n    * Password (not shown)");
		}
		sb.append("\n    * Use Sniffer: ").append(factory.useSniffer());
		sb.append("\n    * Elasticsearch Index: ").append(index);
		sb.append("\n    * Elasticsearch Document Type: ").append(type);
		sb.append("\n    * Elasticsearch Pipeline Identifier");
		if(pipelineId == null) {
			sb.append(" not specified");
		} else {
			sb.append(": ").append(pipelineId);
		}
		return sb.toString();
	}

	/**
	 * Counts every call, empty ones included, and is used only to label log lines.
	 */
	private int batchCount = 0;

	private void sendToElasticsearch(List<Operation> operations) {

		// Sometimes a batch won't have any hits, such as when some filter excludes all of them
		++batchCount;
		String context = "Batch "+batchCount;

		// Empty batches return before the request, so statistics are not touched.
		if(operations.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("{} - No operations", context);
			}
			return;
		}

		int overall = operations.size();
		try {
			// The requester returns how many operations did not complete. Example: 100 operations
			// with 3 incomplete record 97 successful and 3 unsuccessful.
			int incomplete = bulkRequester.request(context, operations);
			int success = overall - incomplete;
			stats.successful(success);
			if(incomplete > 0) {
				stats.unsuccessful(incomplete);
			}
		} catch(Exception e) {
			// An exception fails the whole batch, so all operations count as unsuccessful.
			stats.unsuccessful(overall);
			logger.warn("{} - {} - caught exception", name, context, e);
			initiateAbnormalExit(failMessage(exceptionMessage(e)));
		}
	}

	/**
	 * Uses a non-empty String log_time; anything else, including a missing or non-string value, is
	 * replaced by the current time in ISO-8601 form.
	 */
	private static String safeEventLogTime(Map<String,Object> event) {
		Object objectLogTime = event.get("log_time");
		if(objectLogTime instanceof String) {
			String logTime = (String)objectLogTime;
			if(!logTime.isEmpty()) {
				return logTime;
			}
		}
		if(logger.isTraceEnabled()) {
			logger.trace("Event does not have {}: {}", "log_time", Json.mapToString(event));
		}
		return Instant.now().toString();
	}

	/**
	 * Uses the event's non-empty String uuid as the document id; otherwise a random one is made,
	 * so each send of such an event creates a new document.
	 */
	private static String safeEventUUID(Map<String,Object> event) {
		Object objectUUID = event.get("uuid");
		if(objectUUID instanceof String) {
			String uuid = (String)objectUUID;
			if(!uuid.isEmpty()) {
				return uuid;
			}
		}
		if(logger.isTraceEnabled()) {
			logger.trace("Event does not have {}: {}", "uuid", Json.mapToString(event));
		}
		return UUID.randomUUID().toString();
	}

	private Operation eventToOperation(Map<String,Object> event, Map<String,Object> metadata) {
		String logTime = safeEventLogTime(event);
		// Resolved per event, so one batch can write to several indices.
		String actualIndex = NameResolver.indexName(index, logTime, metadata);
		String id = safeEventUUID(event);
		return new Operation(actualIndex, type, id, version, event);
	}

	private static String getPipelineId(Settings settings) {
		String value = settings.getString("pipeline_id");
		// An empty pipeline_id is treated as no pipeline, which failMessage reports as "not
		// specified".
		return Strings.isEmpty(value) ? null : value;
	}
}
