package com.mivenex.Cmd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A blocking HTTP(S) GET: the body text, or "" on any failure. */
public class SendHttps {
	public static String httpGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Only 200 counts; other 2xx codes also give "".
			if (conn.getResponseCode() != 200)
				return "";
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				// An empty body and a failure both give "".
				return out.toString("UTF-8");
			}
		} catch (Exception e) {
			return "";
		}
	}
}
