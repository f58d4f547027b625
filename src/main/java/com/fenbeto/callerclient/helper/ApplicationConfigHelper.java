/*
 * Reads the preference elements of the bundled config.xml into static fields, which the getters
 * then return. init must run first; until it does, the getters give false and null.
 */
package com.fenbeto.callerclient.helper;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.fenbeto.callerclient.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * 应用配置：读取res/xml/config.xml中的preference
 */
public class ApplicationConfigHelper {

	private static boolean devMode = false;
	private static String remoteUrl;

	/**
	 * 读取配置，须在使用其它方法之前调用
	 * @param context
	 */
	public static void init(Context context) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.config);
		try {
			// Walks every pull-parser event up to the end of the document, so a preference may sit
			// at any depth. A later preference with the same name overwrites an earlier one.
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "preference".equals(parser.getName())) {
					String name = parser.getAttributeValue(null, "name");
					String value = parser.getAttributeValue(null, "value");
					if ("devMode".equals(name)) {
						// parseBoolean gives true only for "true" in any case; a missing or
						// different value gives false.
						devMode = Boolean.parseBoolean(value);
					} else if ("remoteUrl".equals(name)) {
						remoteUrl = value;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// A parse failure is only logged, and values read before the error are kept.
			Log.e("yjc", "读取config.xml失败", e);
		} finally {
			parser.close();
		}
	}

	public static boolean isDevMode() {
		return devMode;
	}

	public static String getRemoteUrl() {
		return remoteUrl;
	}
}
