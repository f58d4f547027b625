package com.fenbeto.callerclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenbeto.callerclient.location.LocationManagerFactory;
import com.fenbeto.callerclient.utils.OfflineUtils;
import com.fenbeto.callerclient.websocket.WebSocket;
import com.fenbeto.callerclient.websocket.WebSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YijiaocheActivityTest {

	private YijiaocheActivity main;
	private WebView page;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(YijiaocheActivity.class).setup().get();
		page = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void mainPageLoadsCachedLoginWithBridges() {
		assertEquals("file://" + OfflineUtils.getCachePath(main) + "/login.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getJavascriptInterface("TcConstants") instanceof YijiaocheActivity.TcConstants);
		assertTrue(shadowOf(page).getJavascriptInterface("WebSocketFactory") instanceof WebSocketFactory);
		assertTrue(shadowOf(page).getJavascriptInterface("LocationManagerFactory") instanceof LocationManagerFactory);
		File audio = new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/audio");
		assertTrue(new File(audio, "receive").isDirectory());
		assertTrue(new File(audio, "send").isDirectory());
	}

	@Test
	public void webViewClientSendsSharesToBrowserAndShowsLoadErrors() {
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, "file:///login.html", null);
		assertNull(shadowOf(main).getNextStartedActivity());
		client.onPageStarted(page, "http://share.example/weixin?id=1", null);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://share.example/weixin?id=1", browser.getDataString());

		client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:18080/");
		assertEquals("file:///android_asset/www/error.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("网络错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Runs the main looper a task at a time until the page is handed a WebSocket event. */
	private String nextEvent(String event) throws InterruptedException {
		page.loadUrl("about:blank");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			looper.runOneTask();
			if (shadowOf(page).getLastLoadedUrl().startsWith("javascript:WebSocket." + event)) {
				return shadowOf(page).getLastLoadedUrl();
			}
		}
		fail("no " + event);
		return null;
	}

	private static String script(String event, WebSocket socket, String data) {
		return "javascript:WebSocket." + event + "({\"_target\":\"" + socket.getId() + "\",\"data\":'" + data + "'})";
	}

	@Test
	public void webSocketBridgeReachesThePage() throws Exception {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final BlockingQueue<org.java_websocket.WebSocket> clients = new LinkedBlockingQueue<org.java_websocket.WebSocket>();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", port)) {
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
				clients.add(conn);
			}

			public void onMessage(org.java_websocket.WebSocket conn, String message) {
				received.add(message);
			}

			public void onMessage(org.java_websocket.WebSocket conn, ByteBuffer message) {
				byte[] bytes = new byte[message.remaining()];
				message.get(bytes);
				received.add(bytes);
			}

			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(org.java_websocket.WebSocket conn, Exception ex) {
			}
		};
		WebSocketFactory factory = (WebSocketFactory) shadowOf(page).getJavascriptInterface("WebSocketFactory");
		WebSocket refused = factory.getInstance("ws://localhost:" + port);
		assertTrue(nextEvent("onerror").startsWith("javascript:WebSocket.onerror({\"_target\":\"" + refused.getId() + "\""));
		assertEquals(script("onclose", refused, ""), nextEvent("onclose"));

		server.start();
		try {
			for (int i = 0; ; i++) {
				try (Socket listening = new Socket("localhost", port)) {
					break;
				} catch (IOException e) {
					if (i == 100) throw e;
					Thread.sleep(50);
				}
			}
			WebSocket socket = factory.getInstance("ws://localhost:" + port);
			assertEquals(script("onopen", socket, ""), nextEvent("onopen"));
			clients.take().send("it's <b>\"1\"</b>");
			assertEquals(script("onmessage", socket, "it\\u0027s \\u003cb\\u003e\\u00221\\u0022\\u003c/b\\u003e"), nextEvent("onmessage"));

			socket.gsend("hello");
			assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
			FileUtils.writeByteArrayToFile(new File(Environment.getExternalStorageDirectory(), "voice/1.amr"), new byte[] {1, 2, 3});
			socket.gsendFileByBytes("ID", "voice/1.amr");
			assertArrayEquals(new byte[] {'I', 'D', 1, 2, 3}, (byte[]) received.poll(5, TimeUnit.SECONDS));

			socket.gclose();
			assertEquals(script("onclose", socket, ""), nextEvent("onclose"));

			WebSocket other = factory.getInstance("ws://localhost:" + port);
			nextEvent("onopen");
			factory.closeAllInstances();
			assertEquals(script("onclose", other, ""), nextEvent("onclose"));
		} finally {
			server.stop();
		}
	}
}
