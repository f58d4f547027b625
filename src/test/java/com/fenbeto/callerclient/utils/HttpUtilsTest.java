/*
 * Posts a report containing non-ASCII text and form-special characters to a local server. The
 * server decodes the received form body, and the test checks that the field arrives unchanged and
 * that the server's reply is returned.
 */
package com.fenbeto.callerclient.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The crash report's post: CallerApplication's handler sends the report as the form field "error". */
public class HttpUtilsTest {

	@Test
	public void crashReportFieldArrivesDecoded() throws Exception {
		final Map<String, String> form = new HashMap<String, String>();
		// Port 0 takes any free port, which is read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/taxiErrorLog.htm", exchange -> {
			for (String pair : IOUtils.toString(exchange.getRequestBody(), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				// The split limit of 2 keeps any '=' inside the value, though encoded values carry
				// it as %3D.
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			byte[] ok = "ok".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
		try {
			// Contains '&', '=', '+', '%', spaces, a newline, a tab and Chinese characters, each
			// of which must survive the encoding.
			String report = "{caller-phonegap-android}phoneModel[测试 a&b=c+d%]java.lang.RuntimeException\n\tat x";
			Map<String, String> params = new HashMap<String, String>();
			params.put("error", report);
			String url = "http://localhost:" + server.getAddress().getPort() + "/taxiErrorLog.htm";
			// "utf8" is passed as the charset name, which Java accepts as an alias of UTF-8.
			assertEquals("ok", HttpUtils.requestURLPost(url, params, "utf8", 6000, 6000));
			assertEquals(report, form.get("error"));
		} finally {
			server.stop(0);
		}
	}
}
