package com.mivenex.Utils;

/**
 * Hex text helpers. "char" arrays hold one byte value (0..255) per char, as the BLE frames use.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] hex2byte(String hex) {
		if (hex == null)
			return new byte[0];
		// An odd trailing character is ignored. A non-hex pair throws NumberFormatException.
		int len = hex.length() / 2;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}

	public static byte[] hexToBytes(String hex) {
		return hex2byte(hex);
	}

	public static byte[] hexStringToBytes(String hex) {
		return hex2byte(hex);
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		return sb.toString();
	}

	public static String bytesToHexString(byte[] bytes) {
		return bytesToHex(bytes);
	}

	public static String printHexString(byte[] bytes) {
		return bytesToHex(bytes);
	}

	public static char[] hex2char(String hex) {
		byte[] b = hex2byte(hex);
		char[] out = new char[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = (char) (b[i] & 0xFF);
		return out;
	}

	public static char[] decodeHex(char[] hex) {
		return hex2char(new String(hex));
	}

	public static String char2hex(char[] data) {
		StringBuilder sb = new StringBuilder();
		for (char c : data)
			sb.append(DIGITS[(c >> 4) & 0x0F]).append(DIGITS[c & 0x0F]);
		return sb.toString();
	}

	public static String hexStringToString(String hex) {
		try {
			return new String(hex2byte(hex), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static byte getByte(int v) {
		// Keeps the low 8 bits: 0x1FF becomes -1.
		return (byte) v;
	}
}
