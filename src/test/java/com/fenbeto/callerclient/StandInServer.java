/*
 * Test HTTP server with one handler: it logs each request path, optionally holds the reply on a
 * latch, then answers from an in-memory file map. file and version fill that map and return the
 * server, so calls can be chained. Tests close it to free the fixed port. idleUntil drives the
 * Robolectric main looper while background work finishes.
 */
package com.fenbeto.callerclient;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: serves files on the port that config.xml names (404 for others), and idles the main looper. */
class StandInServer implements AutoCloseable {

	final HttpServer http;
	/**
	 * Concurrent collections, because the server's handler threads write while the test thread
	 * reads.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<String> requested = new CopyOnWriteArrayList<String>();
	/** Each answer waits until this opens. */
	volatile CountDownLatch gate = new CountDownLatch(0);

	StandInServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The path is logged before the gate wait, so a held request already appears in
			// requested.
			requested.add(path);
			try {
				// The default latch has count 0, so replies go out at once. A test can swap in a
				// latch of 1 and count it down to release the held replies.
				gate.await();
			} catch (InterruptedException e) {
			}
			byte[] body = files.get(path);
			// An unknown path gets 404 with length -1, meaning no body; a known path gets 200 with
			// its exact byte length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		http.start();
	}

	StandInServer file(String path, String text) {
		files.put(path, text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** version.properties as VersionUtils reads it, with the list /offline/list holding these paths. */
	StandInServer version(int apkVersion, int webVersion, String... listed) {
		// The list always ends with a newline, so with no paths it is just "\n".
		file("/offline/list", String.join("\n", listed) + "\n");
		return file("/version/version.properties", "apk.version=" + apkVersion
				+ "\napk.url=http://localhost:18080/apk/new.apk\nweb.version=" + webVersion
				+ "\nweb.offline.list=http://localhost:18080/offline/list\n");
	}

	@Override
	public void close() {
		// stop(0) closes at once, without waiting for open exchanges to finish.
		http.stop(0);
	}

	static void idleUntil(Callable<Boolean> done) throws Exception {
		// Fails after 20 seconds. Each pass runs the pending main-looper tasks, then sleeps 10 ms
		// so background threads can post more.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}
}
