/*
 * Launch screen that decides, before the web app opens, whether the installed package and the
 * offline web resources need updating. With no network it only offers the system settings, and
 * either button then exits the process. Otherwise a worker thread first fetches the remote
 * Version. If the installed package is older, the user can only start the package update. If not,
 * bundled assets may be copied into the offline cache, and changed files are then downloaded with
 * a progress dialog. Finally the user may be asked to uninstall an older package, and go() opens
 * the main activity. Every UI change is posted through the Handler so it runs on the main thread.
 */
package com.fenbeto.callerclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.fenbeto.callerclient.entries.Version;
import com.fenbeto.callerclient.helper.ApplicationConfigHelper;
import com.fenbeto.callerclient.utils.OfflineUtils;
import com.fenbeto.callerclient.utils.UpdateManager;
import com.fenbeto.callerclient.utils.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * 启动页：检查更新；判断并卸载老版本
 */
public class WelcomeActivity extends Activity {
	
	
	private static final String TAG = "yjc";
	/**
	 * This field is created while the activity is constructed on the main thread, so Runnables
	 * posted from the worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog updateProgress;
	private TextView updateMsg;

	private static final String OLD_APK = "com.yijiaoche.www21";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		// Both buttons of this dialog end in exit(), so the update checks never run without a
		// network.
		if(!hasNetwork()){
			AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
			builder.setCancelable(false);
			builder.setMessage("当前网络未连接，进入网络设置？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					/*网路设置界面-------------------------*/
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1 ) { 
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					} else {  
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					} 
					exit();
				}
			});
			builder.setNegativeButton("取消", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					exit();
				}
			});
			builder.create().show();
		}else{
		updateMsg = (TextView)findViewById(R.id.updateMsg);
		// The version checks and downloads do blocking I/O, so they run on this worker thread
		// rather than on the UI thread.
		new Thread(new Runnable(){
			public void run() {
				handler.post(new Runnable(){
					public void run() {
						updateMsg.setText("正在检查更新...");
					}
				});
				Version _version = null;
				try{
					_version = VersionUtils.getRemoteVersion(WelcomeActivity.this);
				}catch(RuntimeException e){
					alertNetworkWarning("未能连接到服务器，请稍后再试。");
				}
				final Version version = _version;
				// versionApk describes what the installed package bundles, and it is used to seed
				// the offline cache. version is what the server reports.
				final Version versionApk = VersionUtils.getApkVersion(WelcomeActivity.this);
				if(version==null){
					alertNetworkWarning("未能连接到服务器，请稍后再试。");
				}else{
					final int apkLocalVersion = VersionUtils.getApkLocalVersion(WelcomeActivity.this);
					int webLocalVersion = VersionUtils.getWebLocalVersion(WelcomeActivity.this);
					Log.i(TAG,"apkLocalVersion:"+apkLocalVersion+";ApkVersion:"+version.getApkVersion()+"webLocalVersion:"+webLocalVersion+";WebVersion:"+version.getWebVersion());
					// Return stops the worker. The only button, on a dialog that cannot be
					// cancelled, starts UpdateManager, so the main page is never reached from this
					// path.
					if(apkLocalVersion < version.getApkVersion()){//更新安装包
						Log.i(TAG,"---update apk---");
						handler.post(new Runnable(){
							public void run() {
								new AlertDialog.Builder(WelcomeActivity.this).setCancelable(false).setPositiveButton("确定",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										UpdateManager updateManager = new UpdateManager(WelcomeActivity.this, null);
										updateManager.update(version.getApkUrl(),""+version.getApkVersion());
									}
								}).setTitle("更新提示").setMessage("有最新版本的“易叫车”应用，请更新后重新打开应用。").create().show();
							}
						});
						return;
					}else{
						// Dev mode re-copies the assets on every launch. Example: local web 3,
						// bundled 5, remote 7. The copy succeeds, webLocalVersion becomes 5, and
						// the check below still downloads because 5 < 7, sending clientVersion=5.
						if((webLocalVersion < versionApk.getWebVersion()) || ApplicationConfigHelper.isDevMode()){//将镜像包中的web资源释放到离线资源目录
							Log.i(TAG,"---move assets to offline---");
							//提示正在拷贝web资源到离线
							handler.post(new Runnable(){
								public void run() {
									updateMsg.setText("正在初始化系统...");
								}
							});
							// The saved and in-memory web version advance only if every asset was
							// copied, so a partial copy is retried on the next launch.
							if(cpAssetsToOffline()){
								VersionUtils.saveWebVersion(WelcomeActivity.this,versionApk.getWebVersion());
								webLocalVersion = versionApk.getWebVersion();
							}
						}
						if(webLocalVersion < version.getWebVersion()){//更新离线web资源
							Log.i(TAG,"---update from web---");
							// The download reports progress into updateProgress. The worker waits
							// until the main thread has created and shown that dialog, because
							// otherwise the field could still be null when it is passed on. An
							// interrupt ends the wait early.
							final CountDownLatch progressShown = new CountDownLatch(1);
							handler.post(new Runnable(){
								public void run() {
									updateMsg.setText("正在更新系统...");
									updateProgress = new ProgressDialog(WelcomeActivity.this);
									updateProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									updateProgress.setTitle("正在更新...");//更新信息标题
									updateProgress.setCancelable(false);//不可手动取消
									updateProgress.setOnKeyListener(new OnKeyListener() {
										public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												// Consuming BACK, together with
												// setCancelable(false), keeps the dialog on screen
												// until the download ends.
												return true;
											} else {
												return false;
											}
										}
									});
									updateProgress.show();
									progressShown.countDown();
								}
							});
							//等待进度框创建后再下载，下载时要更新它
							try {
								progressShown.await();
							} catch (InterruptedException e) {
							}
							boolean success = upateFromWeb(webLocalVersion, version);
							if(!success){
								// On failure the web version is not saved, so the next launch
								// compares against the old value and tries the download again. The
								// warning's button exits.
								alertNetworkWarning("更新失败");
								return;
							}else{
								VersionUtils.saveWebVersion(WelcomeActivity.this, version.getWebVersion());
							}
						}
						// updateProgress stays null when no download took place.
						if(updateProgress!=null)updateProgress.dismiss();
						// If the old package is present the user chooses. Confirm starts the
						// uninstall, and onActivityResult then calls go(). Cancel calls go()
						// directly.
						if(checkApkExist(WelcomeActivity.this,OLD_APK))
							handler.post(new Runnable(){
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
								builder.setCancelable(false);
								builder.setMessage("手机中已安装较旧版本的“易叫车”，是否先卸载？");
								builder.setTitle("提示");
								builder.setPositiveButton("确认", new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										uninstallAPK(WelcomeActivity.this, OLD_APK);
									}
								});
								builder.setNegativeButton("取消", new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										go();
									}
								});
								builder.create().show();
							}
						});
						else
							go();
					}
				}
			}}).start();
		}
	}
	
	/**
	 * The request and result codes are ignored, so the main page opens whether or not the
	 * uninstall was completed.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		//卸载界面返回后进入主页面
		go();
	} 
	
	/**
	 * 启动主页面
	 */
	private void go(){
		Intent intent = new Intent();
		intent.setClass(WelcomeActivity.this, YijiaocheActivity.class);
		// finish() after starting the main activity removes this screen from the back stack, so
		// BACK from the main page does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 关闭程序，清除缓存
	 */
	private void exit(){
		Log.i(TAG, "---onDestroy清理缓存---");
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		System.exit(0);
	}
	
	/**
	 * 更新离线web资源
	 * @param webLocalVersion
	 * @param version
	 * @return
	 */
	private boolean upateFromWeb(int webLocalVersion,Version version) {
		String[] paths = null;
		try{
			// The server is told which web version this client has through the clientVersion query
			// parameter on the offline list URL.
			paths = OfflineUtils.getCacheFileList(WelcomeActivity.this, version.getWebOfflineList()+"?clientVersion="+webLocalVersion);
		}catch(RuntimeException e){
			alertNetworkWarning("未能连接到服务器，请稍后再试。");
		}
		// A null or empty file list, or any exception while caching, gives false. The caller then
		// reports the update as failed.
		if(paths != null && paths.length>0){
			try {
				return OfflineUtils.cacheFileListFromNetwork(WelcomeActivity.this,handler,updateProgress,updateMsg,paths);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 用系统浏览器打开链接
	 * @param url
	 */
	@SuppressWarnings("unused")
	private void openInBrower(String url) {
	    Intent intent= new Intent(); 
	    intent.setAction("android.intent.action.VIEW");
	    Uri content_url = Uri.parse(url);
	    intent.setData(content_url);
	    intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
	    startActivity(intent);
	}
	
	private boolean cpAssetsToOffline(){
		AssetManager assetManager = getAssets();
		InputStream in = null;
		try {
			in = assetManager.open("www/offline.list");
			String[] fileLists = OfflineUtils.getAssetsFileList(WelcomeActivity.this, in);
			// Each list entry is joined directly after "www" and after the cache path, so an entry
			// such as "/index.html" maps asset www/index.html to cachePath/index.html. The first
			// file that saveFile cannot write stops the copy and returns false.
			for(String file:fileLists){
				in = assetManager.open("www"+file);
				if(OfflineUtils.saveFile(in,OfflineUtils.getCachePath(WelcomeActivity.this)+file)==null)return false;
			}
		} catch (IOException e) {
			Log.e(TAG,e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * 判断是否存在网络链接是否可用
	 * @return
	 */
	private boolean hasNetwork(){
		ConnectivityManager connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectManager.getActiveNetworkInfo();     
		// A network must exist, be available and be connected. A null active network returns false
		// before isAvailable is called.
		if(info != null && connectManager.getActiveNetworkInfo().isAvailable() && connectManager.getActiveNetworkInfo().isConnected()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 警告
	 * @param msg
	 */
	private void alertNetworkWarning(final String msg){
		//提示服务器无法连接
		handler.post(new Runnable(){
			public void run() {
				new AlertDialog.Builder(WelcomeActivity.this).setCancelable(false).setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).setTitle("网络异常").setMessage(msg).create().show();
			}
		});
	}
	
	/**
	 * 检查apk是否存在
	 * @param context
	 * @param packageName
	 * @return
	 */
	private boolean checkApkExist(Context context, String packageName) {
	    // A null or empty name is answered false without asking the package manager.
	    if (packageName == null || "".equals(packageName))
	        return false; 
	    try {  
	        // getApplicationInfo throws NameNotFoundException for a package it does not know,
	        // which becomes false below. GET_UNINSTALLED_PACKAGES also counts packages that were
	        // removed but still have data kept.
	        context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);  
	        return true;  
	    } catch (NameNotFoundException e) {  
	        return false;  
	    }  
	}
	
	/**
	 * 卸载apk
	 * @param context
	 * @param packageName
	 */
	private void uninstallAPK(Context context,String packageName) {
	    // ACTION_DELETE with a package: URI opens the system uninstall screen. It is started with
	    // request code 0, and its result arrives in onActivityResult.
	    Uri uri = Uri.parse("package:"+packageName);
	    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
	    /* 结果在onActivityResult中处理 */
	    ((Activity) context).startActivityForResult(intent, 0);
	}
}
