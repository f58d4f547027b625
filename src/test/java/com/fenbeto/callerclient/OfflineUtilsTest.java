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

	@Test
	public void pathLeavingCacheIsRefusedBeforeAnyRequest() throws Exception {
		try (StandInServer server = new StandInServer().file("/x", "x")) {
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/../x"));
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/x", "/../x"));
			assertNull(OfflineUtils.cacheFileFromNetwork(app, "http://localhost:18080/x", "x"));
			assertTrue(server.requested.isEmpty());
		}
	}

	@Test
	public void non200StopsTheBatchWithFalse() throws Exception {
		FileUtils.deleteDirectory(new File(OfflineUtils.getCachePath(app)));
		try (StandInServer server = new StandInServer().file("/a.txt", "a").file("/c.txt", "c")) {
			boolean done = OfflineUtils.cacheFileListFromNetwork(app, new Handler(), new ProgressDialog(app),
					new TextView(app), "/a.txt", "/missing.txt", "/c.txt");
			assertFalse(done);
			assertEquals(Arrays.asList("/a.txt", "/missing.txt"), server.requested);
			assertEquals("a", FileUtils.readFileToString(new File(OfflineUtils.getCachePath(app) + "/a.txt"), "UTF-8"));
		}
	}
}
