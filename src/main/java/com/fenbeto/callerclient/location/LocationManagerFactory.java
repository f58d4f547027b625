/*
 * Holds the page's WebView and its Activity for the location bridge. destroy drops both references
 * so that neither is held after the activity exits.
 */
package com.fenbeto.callerclient.location;

import android.app.Activity;
import android.webkit.WebView;

/**
 * 定位的js接口，由YijiaocheActivity注册到页面，并在退出时销毁
 */
public class LocationManagerFactory {

	private WebView appView;
	private Activity activity;

	public LocationManagerFactory(WebView appView, Activity activity) {
		this.appView = appView;
		this.activity = activity;
	}

	public void destroy() {
		appView = null;
		activity = null;
	}
}
