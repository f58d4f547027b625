/*
 * A WebSocket client exposed to JavaScript in a WebView. Page script calls the g-prefixed methods
 * to send text or a file and to close. Every connection event becomes a call of WebSocket.onopen,
 * onmessage, onclose or onerror in the page, posted onto the WebView's thread and tagged with this
 * socket's id so the page can tell sockets apart. On close, the owning factory is told first so
 * that it drops the socket from its list.
 */
package com.fenbeto.callerclient.websocket;

import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;

import org.apache.commons.io.FileUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocket extends WebSocketClient {

	private String id;
	private static String BLANK_MESSAGE = "";
	private static String EVENT_ON_OPEN = "onopen";
	private static String EVENT_ON_MESSAGE = "onmessage";
	private static String EVENT_ON_CLOSE = "onclose";
	private static String EVENT_ON_ERROR = "onerror";
	private WebSocketFactory webSocketFactory;
	private final WebView appView;

	public WebSocket(WebView appView, URI serverUri, Draft protocolDraft,
			String id) {
		super(serverUri, protocolDraft);
		this.appView = appView;
		this.id = id;
	}

	@JavascriptInterface
	public void gclose() {
		Log.i("yjc", "close");
		super.close();
	}

	public void setWebSocketFactory(WebSocketFactory webSocketFactory) {
		this.webSocketFactory = webSocketFactory;
	}

	@JavascriptInterface
	public void gsend(String text) {
		Log.i("yjc", "send:" + text);
		try {
			// Text is sent only while the connection is open; in any other state it is dropped
			// without an error reaching the caller.
			if (this.getReadyState() == org.java_websocket.WebSocket.READYSTATE.OPEN) {
				super.send(text);
			}
		} catch (NotYetConnectedException e) {
			Log.e("yjc", "", e);
		} catch (WebsocketNotConnectedException e) {
			Log.e("yjc", "", e);
		}
	}

	@JavascriptInterface
	public void gsendFileByBytes(String id, String path) {
		Log.i("yjc", "send file id:" + id + " path:" + path);
		try {
			// path is taken relative to the external storage root.
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + File.separator + path);
			ByteBuffer bf = ByteBuffer.allocate((int) (file.length() + 30));
			// The binary message is the id's bytes followed directly by the file's bytes, with no
			// separator or length field between them.
			bf.put(id.getBytes());
			bf.put(FileUtils.readFileToByteArray(file));
			bf.flip();
			byte[] bs = new byte[bf.remaining()];
			bf.get(bs);
			super.send(bs);
		} catch (Exception e) {
			Log.e("yjc", "", e);
		}
	}

	@Override
	public void onMessage(final String msg) {
		Log.i("yjc", msg);
		this.appView.post(new Runnable() {
			@Override
			public void run() {
				loadJS(EVENT_ON_MESSAGE, msg);
			}
		});
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// The factory is told before the page, so its list no longer holds this socket when
		// onclose runs in the page.
		if (this.webSocketFactory != null) {
			this.webSocketFactory.onClose(this);
		}
		this.appView.post(new Runnable() {
			@Override
			public void run() {
				loadJS(EVENT_ON_CLOSE, BLANK_MESSAGE);
			}
		});
	}

	@Override
	public void onError(final Exception e) {
		Log.e("yjc", "", e);
		this.appView.post(new Runnable() {
			@Override
			public void run() {
				// A null exception message reaches the page as the text "null" through
				// String.valueOf.
				loadJS(EVENT_ON_ERROR, e.getMessage());
			}
		});
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		this.appView.post(new Runnable() {
			@Override
			public void run() {
				loadJS(EVENT_ON_OPEN, BLANK_MESSAGE);
			}
		});
	}

	@JavascriptInterface
	public String getId() {
		return this.id;
	}

	private String buildJavaScriptData(String event, String msg) {
		// For id WEBSOCKET.0, event onmessage and message hi, this yields
		// javascript:WebSocket.onmessage({"_target":"WEBSOCKET.0","data":'hi'}).
		return "javascript:WebSocket." + event + "({\"_target\":\""
				+ this.id + "\",\"data\":'" + escapeJsString(String.valueOf(msg)) + "'})";
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<'
					|| c == '>' || c == '%' || c == '&' || c == '\u2028'
					|| c == '\u2029' || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Temporarily clears WebView's mWebTextView while loading the script
	private void loadJS(String target, String js) {
		Field field;
		try {
			field = WebView.class.getDeclaredField("mWebTextView");
			field.setAccessible(true);
			Object obj = field.get(appView);
			// The field's previous value is put back after loadUrl. If the field cannot be found
			// or set, the script is still loaded in the catch.
			field.set(appView, null);
			this.appView.loadUrl(buildJavaScriptData(target, js));
			field.set(appView, obj);
		} catch (Exception e) {
			this.appView.loadUrl(buildJavaScriptData(target, js));
			Log.e("yjc", "", e);
		}
	}

}
