/*
 * Test helper that runs the application as a child JVM on a fresh config file. The config holds an
 * Elasticsearch client module "es" and one given module. The given lines are fed to the child's
 * standard input, and its exit code, standard output lines and standard error text are collected.
 * Reply lines are tab-separated status, metadata JSON and body JSON, and replies() parses them,
 * skipping "stats" lines. server() sends requests straight to the same Elasticsearch address for
 * checks the application does not expose.
 */
package com.lanretro.elasticsearch.rest;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the host as an operator does, a config file and lines on standard input, against the
 * Elasticsearch stand-in that README's test command starts.
 */
final class Host {

	/**
	 * The port comes from the es.port system property, 9200 when it is unset.
	 */
	static final String Server = "127.0.0.1:" + System.getProperty("es.port", "9200");

	record Reply(int status, Map<String, Object> metadata, Object body) {
	}

	record Run(int exit, List<String> out, String err) {
		List<Reply> replies() throws IOException {
			final List<Reply> replies = new ArrayList<>();
			for (String line : out) {
				// Fields are separated by tabs, so the JSON parts must contain no tab.
				final String[] parts = line.split("\t");
				if (!parts[0].equals("stats")) {
					replies.add(new Reply(Integer.parseInt(parts[0]), Message.cast(Json.parse(parts[1])), Json.parse(parts[2])));
				}
			}
			return replies;
		}
	}

	private Host() {
	}

	/**
	 * @param module the settings of a module that uses the client module "es"
	 */
	static Run run(final Map<String, Object> module, final String... lines) throws Exception {
		final Map<String, Object> client = Maps.of("name", "es", "class", "com.lanretro.elasticsearch.rest.support.ElasticsearchClientModule",
				"hosts", Server, "use_ssl", false);
		// The caller's map is changed in place: it is named "module" and uses client "es".
		module.put("name", "module");
		module.put("client", "es");
		final Path config = Files.createTempFile("config", ".json");
		final Path err = Files.createTempFile("stderr", ".txt");
		Files.writeString(config, Json.text(Maps.of("modules", Lists.of(client, module))));
		final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.lanretro.lib.app.Application", config.toString())
				.redirectError(err.toFile()).start();
		// Closing standard input after the last line lets the application see the end of its
		// input.
		process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), out.lines().toList(), Files.readString(err));
	}

	static Map<String, Object> indexer(final String index) {
		return Maps.of("class", RestIndexModule.class.getName(), "index", index);
	}

	static Map<String, Object> searcher(final String index) {
		return Maps.of("class", RestSearchModule.class.getName(), "index", index, "time_field", "log_time");
	}

	/**
	 * A request straight to the server, its answer decoded.
	 */
	static Map<String, Object> server(final String method, final String path) throws Exception {
		final HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + Server + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return Message.cast(Json.parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()));
	}
}
