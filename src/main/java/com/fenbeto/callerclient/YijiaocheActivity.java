/*
 * Main Cordova activity that shows the web app from the offline cache directory filled by the
 * launch screen. It exposes three Java objects to page scripts: a dev-mode query, a WebSocket
 * factory and a location manager factory. It also sets WebView caching, storage and file access. A
 * custom WebViewClient sends certain URLs to an external app. A load error shows a bundled error
 * page and a dialog that exits. onDestroy releases the sockets and location resources and then
 * ends the process.
 */
package com.fenbeto.callerclient;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenbeto.callerclient.helper.ApplicationConfigHelper;
import com.fenbeto.callerclient.location.LocationManagerFactory;
import com.fenbeto.callerclient.utils.AudioUtils;
import com.fenbeto.callerclient.utils.OfflineUtils;
import com.fenbeto.callerclient.websocket.WebSocketFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class YijiaocheActivity extends DroidGap{
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The start page lives under the offline cache path, not the assets. Dev mode opens
    	// choose.html and normal mode opens login.html.
    	String indexFile = "/login.html";
    	// 开发模式下进入choose.html页面
    	if(ApplicationConfigHelper.isDevMode())indexFile = "/choose.html";
    	super.loadUrl("file://"+OfflineUtils.getCachePath(this)+indexFile);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	// Each object is exposed to page scripts under the given name as a global, for example
    	// window.TcConstants.
    	appView.addJavascriptInterface(new TcConstants(), "TcConstants");//添加js生成处理类
    	webSocketFactory = new WebSocketFactory(appView);
    	locationManagerFactory = new LocationManagerFactory(appView,this);
    	appView.addJavascriptInterface(webSocketFactory, "WebSocketFactory");//添加js生成处理类
    	appView.addJavascriptInterface(locationManagerFactory, "LocationManagerFactory");
		WebSettings settings = appView.getSettings();//获取设置对象
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);//开启本地DOM存储
		// 1024*1024*8 = 8,388,608 bytes for the application cache, which is stored under the app's
		// cache directory set below.
		settings.setAppCacheMaxSize(1024*1024*8);// 8M
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCachePath);//设置缓存路径
		settings.setAllowFileAccess(true);//设置可以访问文件
		settings.setAppCacheEnabled(true);//设置是否开启缓存
		appView.setWebViewClient(new CordovaWebViewClient(this,appView){
			@Override  
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The substring check covers the whole URL, query included. A match is handed to
				// an external activity, and stopLoading keeps the WebView on its current page.
				if(url.contains("weibo") || url.contains("weixin")){
					openBrower(url);
					view.stopLoading();
				}else{
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override
	        public void onPageFinished(WebView view, String url) {
				Log.i(YijiaocheActivity.TAG,"---onPageFinished---:"+url);
	            super.onPageFinished(view, url);
	        }
			
			@Override  
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(YijiaocheActivity.TAG,"---onReceivedError---");
				// The bundled error page comes from the APK assets, so it loads even when the
				// offline cache or the server cannot be reached. The dialog's only button exits
				// the process.
				view.loadUrl("file:///android_asset/www/error.html");
				new AlertDialog.Builder(YijiaocheActivity.this)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						exit();
					}
				}).setTitle("网络错误").setMessage("未能连接到服务器，请稍后再试。").create().show();
			}
		});//设置webview方法
        appView.setOnLongClickListener(new OnLongClickListener(){//长按事件
			public boolean onLongClick(View v) {
				// Returning true consumes every long press, so the WebView's default long-press
				// handling never runs.
				return true;  
			}
		});
        Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run() {
				// The Timer thread invalidates the WebView every 300 ms, starting 300 ms after
				// scheduling. postInvalidate is used because this runs off the UI thread.
				appView.postInvalidate();
			}
		},300,300);//300毫秒后，300毫秒刷新
		// The static package name is set first, and then createPath is called for the receive path
		// and the send path.
		AudioUtils.APP_PACKAGE_NAME = getPackageName();
		AudioUtils.createPath(AudioUtils.AUDIO_RECEIVE_PATH);
		AudioUtils.createPath(AudioUtils.AUDIO_SEND_PATH);
    }
    
    
    @Override  
    public void onDestroy(){
    	super.onDestroy();
		// The null checks cover a destroy that happens before onCreate reached these assignments.
		// Both cleanups must run before exit(), which ends the process.
		if(webSocketFactory != null)webSocketFactory.closeAllInstances();
		if(locationManagerFactory != null)locationManagerFactory.destroy();
		exit();
    }
	
    
    public static class TcConstants{
		@JavascriptInterface
		public boolean isDevMode(){
			return ApplicationConfigHelper.isDevMode();
    	}
    }
    
    
    /**
     * 关闭程序，清除缓存
     */
	private void exit(){
		Log.i(TAG, "---onDestroy清理缓存---");
		// Passing false clears the WebView's cache without its disk files. The package is then
		// restarted and the JVM exits with status 0.
		appView.clearCache(false);//除去文件缓存
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		System.exit(0);
	}
    
	/**
	 * 用浏览器打开链接
	 * @param url
	 */
	private void openBrower(String url) {
	    // No component is named, so the system picks the activity that handles the URL.
	    Intent intent= new Intent(); 
	    intent.setAction("android.intent.action.VIEW");
	    Uri content_url = Uri.parse(url);
	    intent.setData(content_url);
	    startActivity(intent);
	}
	

    private static final String TAG = "yjc";
    
    private WebSocketFactory webSocketFactory;
    private LocationManagerFactory locationManagerFactory;

}
