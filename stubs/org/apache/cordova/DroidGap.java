// Stand-in for Cordova 2.x's DroidGap, which no registry serves: an Activity that
// shows one WebView (appView) and loads a URL into it. Nothing of Cordova's plugin
// machinery is here.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class DroidGap extends Activity {

	protected WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	/**
	 * Needs onCreate first; Cordova's own loadUrl creates the view itself.
	 */
	public void loadUrl(String url) {
		appView.loadUrl(url);
	}
}
