/*
 * Posts a map as a URL-encoded form and returns the response body as text. One charset name is
 * used to encode the fields, to label the Content-Type header and to decode the reply.
 */
package com.fenbeto.callerclient.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * http请求
 */
public class HttpUtils {

	/**
	 * 以表单方式post参数，返回响应内容
	 */
	public static String requestURLPost(String url, Map<String,String> params, String charset, int connectTimeout, int readTimeout) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String,String> param : params.entrySet()) {
			// Puts '&' only between pairs: {a="x y"} in UTF-8 becomes a=x+y, and an empty map
			// posts an empty body.
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(param.getKey(), charset)).append('=')
				.append(URLEncoder.encode(param.getValue(), charset));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(charset));
			out.close();
			// getInputStream throws an IOException on an error status such as 404, so only a
			// successful reply's body is returned.
			return IOUtils.toString(conn.getInputStream(), charset);
		} finally {
			// Runs on both success and failure, so the connection is released either way.
			conn.disconnect();
		}
	}
}
