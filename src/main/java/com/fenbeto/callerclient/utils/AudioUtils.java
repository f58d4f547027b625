/*
 * Builds audio directories under external storage, inside a folder named by APP_PACKAGE_NAME.
 * Missing parent directories are created, and the path is returned with a trailing separator.
 */
package com.fenbeto.callerclient.utils;

import android.os.Environment;

import java.io.File;

/**
 * 语音文件目录，位于外部存储的 应用包名/ 下
 */
public class AudioUtils {

	/** YijiaocheActivity启动时设为getPackageName() */
	public static String APP_PACKAGE_NAME = "com.fenbeto.callerclient";
	public static final String AUDIO_RECEIVE_PATH = "audio/receive";
	public static final String AUDIO_SEND_PATH = "audio/send";

	/**
	 * 创建外部存储下的目录（含上级目录）
	 * @return 目录的绝对路径，以分隔符结尾
	 */
	public static String createPath(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), APP_PACKAGE_NAME + File.separator + path);
		dir.mkdirs();
		// For "audio/send" this returns <storage>/<package>/audio/send/, so callers append a bare
		// file name such as callerclient-2.apk.
		return dir.getPath() + File.separator;
	}

	public static String getSendPath() {
		return createPath(AUDIO_SEND_PATH);
	}
}
