/*
 * Installs a process-wide crash handler and holds a static concurrent map that any part of the app
 * can share. onCreate saves the platform's previous default handler, installs its own, and only
 * then initialises the configuration helper. The helper's dev-mode flag later picks the server
 * that crash reports are posted to. When an uncaught throwable arrives, a report is built and
 * uploaded while a toast is shown, and then the process is killed. The previous handler is used
 * only when the throwable is null.
 */
package com.fenbeto.callerclient;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fenbeto.callerclient.helper.ApplicationConfigHelper;
import com.fenbeto.callerclient.utils.ContextUtils;
import com.fenbeto.callerclient.utils.HttpUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

public class CallerApplication extends Application {

	public static final String PARAM_ID = "obj.id";
	/**
	 * One static instance lives for the whole process, so every caller of getId2objectmap gets
	 * this same map, whichever thread it is on.
	 */
	private static final ConcurrentMap<String,Object> id2ObjectMap = new ConcurrentHashMap<String,Object>();
	
    /**
     * id–object的线程安全转换map
     * @return id2objectmap
     */
    public static ConcurrentMap<String,Object> getId2objectmap(){
    	return id2ObjectMap;
    }
	
	private UncaughtExceptionHandler handler = new UncaughtExceptionHandler(){
		/**
		 * 捕获程序中未捕获的异常，触发退出事件，退出应用，杜绝手机弹出系统异常对话框
		 */
		public void uncaughtException(Thread t, Throwable ex) {
            // handleException returns false only for a null throwable, so the saved default
            // handler runs only in that case. If no default handler was saved, the else branch
            // kills the process even for null.
            if(!handleException(ex) && defaultUncaughtExceptionHandler!=null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, ex);
            } else {
                // The process is killed and the JVM exits with status 1 only after handleException
                // has returned, which means after the upload attempt and the three-second pause.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
		}
		
        /**
         * 自定义异常处理:收集错误信息;发送错误报告等操作均在此完成.
         * @return 处理成功
         */
        private boolean handleException(final Throwable ex) {
    		// The dev-mode flag is read at crash time, so ApplicationConfigHelper.init in onCreate
    		// must have run first for the choice to reflect the configuration.
    		String temp = "http://account.example/taxiclient";
    		if(ApplicationConfigHelper.isDevMode()){
    			temp = "http://devserver.example:8081/account/taxiclient";
    		}
    		final String loginServerWebUrl = temp;
    		
            if (ex == null) {
                return false;
            }
            Log.e("yjc","检测到严重错误，程序即将退出",ex);
            
            final Date curDate = new Date();
            final StringWriter strWriter = new StringWriter();
            final PrintWriter p = new PrintWriter(strWriter);
            // The report is one string: a fixed tag, the SDK version and version string, the app
            // version code, the phone model, and then the full stack trace.
            p.print("{caller-phonegap-android}");
            p.print("sdkVersion["+ContextUtils.getSystemVersion()+","+ContextUtils.getSystemVersionString()+"]");
            p.print("appVersion["+ContextUtils.getVersionCode(getApplicationContext())+"]");
            p.print("phoneModel["+ContextUtils.getPhoneModel()+"]");
            ex.printStackTrace(p);
            p.close();
            final CountDownLatch latch = new CountDownLatch(1);
            new Thread() {
                public void run() {
                    // Toast needs a Looper on the calling thread, so this worker prepares one.
                    // Looper.loop afterwards keeps the thread alive so the toast can stay on
                    // screen.
                    Looper.prepare();
                    Toast.makeText(getApplicationContext(), "很抱歉,程序出现异常,即将退出", Toast.LENGTH_LONG).show();
                    Map<String,String> paramsMap = new HashMap<String,String>();
                    paramsMap.put("error", strWriter.toString());
                    try {
						HttpUtils.requestURLPost(loginServerWebUrl+"/taxiErrorLog.htm",paramsMap,"utf8",6000,6000);
					} catch (IOException e) {
						Log.e("yjc","",e);
					}
                    // The latch is released after the POST returns or throws, so the crashing
                    // thread waits out the upload before it starts its own pause.
                    latch.countDown();
                    Looper.loop();
                }
            }.start();
            //等待Toast显示完毕
            try {
                latch.await();
                // A further 3000 ms lets the long toast be seen before the process is killed. An
                // interrupt skips the rest of the wait, and the method still returns true.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            return true;
        }
    };
	
    /**
     * 默认的异常捕获和处理类实例
     */
    private UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    
	public void onCreate() {
		Log.v("yjc","init TaxiApplication");
		super.onCreate();
        // The previous handler must be read before setDefaultUncaughtExceptionHandler replaces it,
        // or the fallback delegation could never reach it.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        ApplicationConfigHelper.init(getApplicationContext());
	}

	/**
	 * 一些可在终止app时执行的销毁方法
	 */
	public static void destroyApp(){
		
	}
	
	/**
	 * 对应android的destroy，通常在模拟器上执行，如果是真机或引用模拟器，
	 * 此不一定会执行，所以请确保destroy方法设置的销毁动作不是很重要
	 */
	public void onTerminate(){
		Log.v("yjc","onTerminate TaxiApplication");
		destroyApp();
		super.onTerminate();
	}
	
}
