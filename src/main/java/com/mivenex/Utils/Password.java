package com.mivenex.Utils;

import java.security.MessageDigest;

/** Password hash: SHA-1 as 40 upper-case hex characters. */
public class Password {
	public static String encode(String text) {
		try {
			return Hex.bytesToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			// SHA-1 and UTF-8 are required on every Java platform, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
	}
}
