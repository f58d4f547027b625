/*
 * Static accessors for device facts from Build (API level, release string and model), for the
 * app's version code through VersionUtils, and for the display metrics of the given context.
 */
package com.fenbeto.callerclient.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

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
		return VersionUtils.getApkLocalVersion(context);
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * Returns the whole DisplayMetrics; its widthPixels and heightPixels give the screen size in
	 * pixels.
	 */
	public static DisplayMetrics getScreenWidthHeightInPx(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
