package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs url on its own thread and tells h: what 0 with the body text in obj when the server
 * answers 2xx, what 1 with the error text otherwise.
 */
public class HttpsPostThread extends Thread {
	static final int TIMEOUT = 10000;
	final Handler _h;
	final String _url;

	public HttpsPostThread(Handler h, String url) {
		_h = h;
		_url = url;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			// Non-2xx: what 1 with e.g. "HTTP 404"; the body is not read.
			if (code < 200 || code >= 300) {
				post(1, "HTTP " + code);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream; with a 4096-byte buffer it never returns
			// 0.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// Decoded as UTF-8 whatever charset the server names.
			post(0, out.toString("UTF-8"));
		} catch (Exception e) {
			post(1, e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	void post(int what, String text) {
		// Without a handler the result is dropped.
		if (_h != null)
			_h.sendMessage(Message.obtain(_h, what, text));
	}
}
