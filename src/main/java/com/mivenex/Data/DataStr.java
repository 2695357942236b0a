/*
 * Stores text in a record field at fixed character or byte positions, chosen by the format node's
 * encode key. With encode "0" the field holds plain text padded with '0' characters, and val is
 * spliced in at pos. Any other encode value treats the field as a base64 byte frame, as the other
 * codecs do, and copies in the bytes of val. get reads the same slot back, returning defval when
 * the stored data is too short.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.TreeNode;

/** 字符串数据格式 **/
public class DataStr implements IData {
	public String type() {
		return "hex";
	}

	public int set(TreeNode format, TreeNode record, String val) {
		int len = format.getInt("len");
		int pos = format.getInt("pos");
		int size = format.getInt("size");
		String field = format.get("field");
		String encode = format.get("encode"); // 编码类型 0-ANSI, 1-base64

		String base64 = null;
		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (field.isEmpty()) field = format.get("field");
		if (len < 1 || pos >= len || pos + size > len) return -1;

		base64 = record.get(field);
		if (base64.isEmpty() && field.equals("dinfo")) base64 = record.get("lloc.dinfo");

		// Example: empty field, len 4, pos 1, size 2, val "7": the field becomes "0000", val
		// becomes "70", and the result is "0700". A val longer than size is inserted whole, so the
		// stored string grows.
		if (encode.equals("0")) { // 0-ANSI编码 
			int i;
			for (i = base64.length(); i < len; i++)
				base64 = base64 + "0";
			while (val.length() < size) val += "0";
			base64 = base64.substring(0, pos) + val + base64.substring(pos + size);
		} else {
			byte[] bFrame = null;
			try {
				bFrame = Base64.decode(base64, Base64.NO_WRAP);
			} catch (Exception e) {
			}
			if (bFrame == null || bFrame.length < len) {
				byte[] bDest = new byte[len];
				int i;
				if (bFrame != null) for (i = 0; i < bFrame.length; i++)
					bDest[i] = bFrame[i];
				bFrame = bDest;
			}
			try {
				// getBytes uses the platform default charset, so one character may take more than
				// one byte.
				byte[] bSrc = val.getBytes();
				// A val of fewer than size bytes is zero-filled up to size.
				for (int i = 0; i < size; i++) {
					bFrame[pos + i] = i < bSrc.length ? bSrc[i] : 0;
				}
				base64 = Base64Encoder.encode(bFrame);
			} catch (Exception e) {
			}
		}

		// The plain-text branch always stores its result. In the base64 branch, an encoding
		// exception leaves base64 holding the previous field text, which is stored back unchanged.
		if (field.equals("dinfo")) {
			record.set("lloc.dinfo", base64);
		} else {
			record.set(field, base64);
		}
		return 0;
	}

	public String get(TreeNode format, TreeNode record) {
		int len = format.getInt("len");
		int pos = format.getInt("pos");
		int size = format.getInt("size");
		int adj = format.getInt("adj");
		int bigend = format.getInt("bigend");
		String field = format.get("field");
		String encode = format.get("encode"); // 编码类型 0-ANSI, 1-base64

		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (len < 1 || pos >= len || pos + size > len) return "0";

		String base64 = field.equals("dinfo") ? record.get("lloc.dinfo") : record.get(field);
		if (encode.equals("0")) { // 0-ANSI编码 
			if (base64.length() < pos + size) return format.get("defval");
			return base64.substring(pos, pos + size);
		} else {
			byte[] bFrame = null;
			try {
				bFrame = Base64.decode(base64, Base64.NO_WRAP);
			} catch (Exception e) {
			}
			if (bFrame != null && bFrame.length >= pos + size) {
				byte[] bDest = new byte[size];
				for (int i = 0; i < size; i++) bDest[i] += bFrame[pos + i];
				// A frame whose first byte is zero reads as an empty string; otherwise all size
				// bytes, including any trailing zeros, become the string.
				if (bDest[0] == 0) {
					return "";
				} else {
					return new String(bDest);
				}
			} else {
				return format.get("defval");
			}
		}
	}
}
