/*
 * Runs an HTTP server on the JDK's built-in HttpServer whose single root context looks up each
 * request path in a map of canned answers, filled by serve, answer and feed. The map is concurrent
 * and is read on every request, so answers can be added after the server starts. Every request is
 * counted, including the 404 returned for unknown paths. Tests open it in try-with-resources so
 * that close stops it and frees the fixed port for the next test.
 */
package com.mivorio.dev476632.app478960;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A podcast server on loopback at the port of the app's feed setting: each path answers with the
 * status, content type and body a test gives it; any other path is 404.
 */
final class PodcastServer implements AutoCloseable {
	/**
	 * Every served URL starts with this; it names the same port the constructor binds, so the two
	 * must change together.
	 */
	static final String BASE = "http://localhost:18476";

	static final class Answer {
		final int status;
		final String type;
		final byte[] body;
		/**
		 * Pause after each 64 KiB chunk; 0 sends the whole body without waiting.
		 */
		final long chunkDelayMillis;

		Answer(int status, String type, byte[] body, long chunkDelayMillis) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.chunkDelayMillis = chunkDelayMillis;
		}
	}

	/**
	 * Keyed by exact request path; a later answer for the same path replaces the earlier one.
	 */
	final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	PodcastServer() throws IOException {
		// Binding fails with an IOException while another server still holds the port; a backlog
		// of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18476), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// getPath drops any query string, so a request for /feed.xml?x matches /feed.xml.
			Answer answer = answers.get(exchange.getRequestURI().getPath());
			if (answer == null) {
				answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
			}
			exchange.getResponseHeaders().set("Content-Type", answer.type);
			// The declared length is the full body size, so the chunked writes below must add up
			// to exactly this many bytes. An empty body passes 0, which this server treats as a
			// body of unspecified length rather than no body.
			exchange.sendResponseHeaders(answer.status, answer.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A 150000-byte body goes out as 65536, 65536 and 18928 bytes, with a sleep after
				// each chunk; an empty body writes nothing.
				for (int at = 0; at < answer.body.length; at += 65536) {
					out.write(answer.body, at, Math.min(65536, answer.body.length - at));
					out.flush();
					sleep(answer.chunkDelayMillis);
				}
			}
		});
		server.start();
	}

	PodcastServer serve(String path, String type, byte[] body) {
		return answer(path, 200, type, body, 0);
	}

	/** Answers with the status; a chunk delay sends the body in 64 KiB pieces that far apart. */
	PodcastServer answer(String path, int status, String type, byte[] body, long chunkDelayMillis) {
		answers.put(path, new Answer(status, type, body, chunkDelayMillis));
		return this;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the handler thread still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Serves an RSS feed at /feed.xml with one episode per title, each at /episodeN.mp3. */
	PodcastServer feed(String... titles) {
		// Titles are inserted without escaping, so they must not contain XML markup; item i points
		// at /episode(i+1).mp3, the same URIs the tests register.
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
				+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test</title>");
		for (int i = 0; i < titles.length; ++i) {
			rss.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
					.append("</description><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>")
					.append("<itunes:author>Host</itunes:author><itunes:summary>Summary ").append(i + 1)
					.append("</itunes:summary><itunes:duration>1:30</itunes:duration><enclosure url=\"")
					.append(BASE).append("/episode").append(i + 1).append(".mp3\" type=\"audio/mpeg\"/></item>");
		}
		return serve("/feed.xml", "application/rss+xml", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
