package com.fenbeto.callerclient.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 设备与应用信息
 */
public class ContextUtils {

	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getSystemVersionString() {
		return Build.VERSION.RELEASE;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("yjc", e.getMessage());
			return 0;
		}
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static DisplayMetrics getScreenWidthHeightInPx(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
