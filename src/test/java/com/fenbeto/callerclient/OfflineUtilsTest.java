/*
 * Exercises OfflineUtils against the local StandInServer. Paths that would leave the cache are
 * refused without any request, and a batch download stops at its first failure and keeps no
 * partial file. Remote text is read in full. Each test opens its own server in try-with-resources,
 * so the fixed port is free again for the next test.
 */
package com.fenbeto.callerclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.TextView;

import com.fenbeto.callerclient.utils.OfflineUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache rules that the start screen's updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds fresh UI objects for each call because the batch takes a handler, a progress dialog
	 * and a status view; these tests expect false whenever any path fails.
	 */
	private boolean batch(String... paths) {
		return OfflineUtils.cacheFileListFromNetwork(app, new Handler(), new ProgressDialog(app), new TextView(app), paths);
	}

	private File cached(String path) {
		return new File(OfflineUtils.getCachePath(app) + path);
	}

	@Test
	public void pathLeavingCacheIsRefusedBeforeAnyRequest() throws Exception {
		try (StandInServer server = new StandInServer().file("/x", "x")) {
			// Three refusals: a '..' in the URL, a '..' in the cache path, and a cache path with
			// no leading '/'. The empty request log then shows that none of them reached the
			// server.
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/../x"));
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/x", "/../x"));
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/x", "x"));
			assertTrue(server.requested.isEmpty());
		}
	}

	@Test
	public void non200StopsTheBatchWithFalse() throws Exception {
		// Starts from an empty cache, so the cached a.txt can only come from this batch.
		FileUtils.deleteDirectory(new File(OfflineUtils.getCachePath(app)));
		try (StandInServer server = new StandInServer().file("/a.txt", "a").file("/c.txt", "c")) {
			assertFalse(batch("/a.txt", "/missing.txt", "/c.txt"));
			// /missing.txt was requested but /c.txt was not, so the 404 ended the batch before the
			// next file.
			assertEquals(Arrays.asList("/a.txt", "/missing.txt"), server.requested);
			assertEquals("a", FileUtils.readFileToString(cached("/a.txt"), "UTF-8"));
		}
	}

	@Test
	public void brokenDownloadStopsTheBatchAndKeepsNoFile() throws Exception {
		// No server is listening yet, so this batch fails at connect.
		assertFalse(batch("/a.txt"));
		try (StandInServer server = new StandInServer()) {
			server.http.createContext("/broken", exchange -> {
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				out.write("part".getBytes());
				out.flush();
				// Throwing after part of the body drops the connection mid-download. Both a .txt
				// and a .html path are tried, and neither may leave a file behind.
				throw new RuntimeException("connection lost");
			});
			for (String path : new String[] {"/broken/a.txt", "/broken/a.html"}) {
				cached(path).delete();
				assertFalse(batch(path));
				assertFalse(cached(path).exists());
			}
		}
	}

	@Test
	public void remoteFileContentWaitsForTheWholeBody() throws Exception {
		// No server is running here, so the unreachable URL yields null.
		assertNull(OfflineUtils.getRemoteFileContent("http://localhost:18080/x"));
		try (StandInServer server = new StandInServer()) {
			server.http.createContext("/slow", exchange -> {
				exchange.sendResponseHeaders(200, 4);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("a\nbc".getBytes());
				}
			});
			// The body arrives only after a 300 ms wait, which shows the read waits for it.
			// "a\nbc" comes back as "abc", so line breaks are dropped.
			assertEquals("abc", OfflineUtils.getRemoteFileContent("http://localhost:18080/slow"));
		}
	}
}
