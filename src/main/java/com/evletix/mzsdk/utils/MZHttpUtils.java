/*
 * Blocking HTTP GET helper used by the report tasks and the login check. It must run off the main
 * thread.
 */
package com.evletix.mzsdk.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class MZHttpUtils {

	/**
	 * GET url?k=v&... (values URL-encoded as UTF-8). Returns the body on HTTP 200, else null, and
	 * null on any failure.
	 */
	public static String httpGet(String url, Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder(url);
			if (params != null) {
				// The first pair is joined with '?' and the rest with '&', so the url must not
				// already hold a query. For example, {data: "a b"} gives url?data=a+b. Keys are
				// appended without encoding.
				char sep = '?';
				for (Map.Entry<String, String> e : params.entrySet()) {
					// A null value makes URLEncoder throw. The outer catch then logs the error and
					// returns null.
					sb.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
					sep = '&';
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			// Connect and read each give up after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				// Any status other than 200, including redirects and 204, returns null without
				// reading the body.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				}
				// The body is decoded as UTF-8 whatever charset the response declares.
				return out.toString("UTF-8");
			} finally {
				// Runs on every path, including the early return for a non-200 status.
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("aee", "httpGet " + url + " failed: " + e);
			return null;
		}
	}
}
