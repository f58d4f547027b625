// Stand-in for Cordova 2.x's CordovaWebViewClient, which no registry serves: a plain
// WebViewClient that keeps the activity and web view it was made for.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Overrides nothing; Cordova's intercepts tel: and mailto: links.
 */
public class CordovaWebViewClient extends WebViewClient {

	protected final DroidGap ctx;
	protected final WebView appView;

	public CordovaWebViewClient(DroidGap ctx, WebView appView) {
		this.ctx = ctx;
		this.appView = appView;
	}
}
