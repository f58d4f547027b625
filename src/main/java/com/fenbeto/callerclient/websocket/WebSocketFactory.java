/*
 * Creates and tracks the WebView-bound sockets. Each socket gets a sequential id and a
 * back-reference, so it removes itself from the synchronized list on close, and closeAllInstances
 * closes whatever remains in that list.
 */
package com.fenbeto.callerclient.websocket;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;

public class WebSocketFactory {

	private List<WebSocket> instances = Collections
			.synchronizedList(new ArrayList<WebSocket>());
	WebView appView;
	private int nextId;

	public WebSocketFactory(WebView appView) {
		this.appView = appView;
	}

	@JavascriptInterface
	public WebSocket getInstance(String uri) {
		return getInstance(uri, new Draft_17());
	}

	public WebSocket getInstance(String uri, Draft draft) {
		WebSocket socket = null;
		try {
			socket = new WebSocket(appView, new URI(uri), draft,
					getUniqueId());
			socket.setWebSocketFactory(this);

			instances.add(socket);
			socket.connect();
		} catch (URISyntaxException e) {
			Log.e("yjc", "", e);
		}
		return socket;
	}

	public void onClose(WebSocket instance) {
		this.instances.remove(instance);
	}

	private String getUniqueId() {
		// Ids run WEBSOCKET.0, WEBSOCKET.1 and so on, counted per factory.
		return "WEBSOCKET." + (nextId++);
	}

	public void closeAllInstances() {
		// Iterates over a copy because each close can call onClose, which removes the socket from
		// the list.
		List<WebSocket> list = new ArrayList<WebSocket>(instances);
		for (WebSocket s : list) {
			s.gclose();
		}
	}

}
