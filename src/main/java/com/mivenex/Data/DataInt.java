/*
 * Stores a decimal integer as a fixed-width byte run inside a base64-encoded frame in a record
 * field, with len, pos, size, adj and bigend read from a format node. set pads the decoded frame
 * to len and writes the value. get rebuilds the value from the same bytes in the matching order,
 * adds adj and may map an invalid marker to defval. Both sides use the same byte order for a given
 * bigend, so a set followed by a get returns values that fit in size bytes.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

/** Integer数据格式 **/
public class DataInt implements IData {
	public String type() {
		return "int";
	}

	/**
	 * Writes val - adj as a size-byte unsigned integer at pos. A non-numeric val writes 0.
	 */
	public int set(TreeNode format, TreeNode record, String val) {
		int len = format.getInt("len");
		int pos = format.getInt("pos");
		int size = format.getInt("size");
		int adj = format.getInt("adj");
		int bigend = format.getInt("bigend");
		String field = format.get("field");

		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (field.isEmpty()) field = format.get("field");
		if (len < 1 || pos >= len || pos + size > len) return -1;

		String base64 = field.equals("dinfo") ? record.get("lloc.dinfo") : record.get(field);

		byte[] bFrame = null;
		try {
			bFrame = Base64.decode(base64, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		if (bFrame == null) {
			String hexWork = "";
			for (int i = 0; i < len; i++)
				hexWork = hexWork + "00";
			len = format.getInt("len");
			bFrame = Hex.hexToBytes(hexWork);
		} else if (bFrame.length < len) {
			byte[] bDest = new byte[len];
			int i;
			for (i = 0; i < bFrame.length; i++)
				bDest[i] = bFrame[i];
			for (; i < len; i++)
				bDest[i] = 0x0;
			bFrame = bDest;
		}

		int v = 0;
		try {
			v = Integer.parseInt(val) - adj;
		} catch (NumberFormatException e) {
		}
		// With bigend above 0 the low byte goes to pos; otherwise it goes to pos + size - 1.
		// Example: v 4660 (0x1234), size 2: bigend 1 gives 34 12, bigend 0 gives 12 34.
		if (bigend > 0) {
			for (int i = 0; i < size; i++) {
				bFrame[pos + i] = Hex.getByte(v % 256);
				// Bits of v beyond size bytes are dropped.
				v = v / 256;
			}
		} else {
			for (int i = 0; i < size; i++) {
				bFrame[pos + size - 1 - i] = Hex.getByte(v % 256);
				v = v / 256;
			}
		}
		try {
			String base64New = Base64Encoder.encode(bFrame);
			if (field.equals("dinfo")) {
				record.set("lloc.dinfo", base64New);
			} else {
				record.set(field, base64New);
			}
		} catch (Exception e) {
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

		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (len < 1 || pos >= len || pos + size > len) return "0";

		String base64 = field.equals("dinfo") ? record.get("lloc.dinfo") : record.get(field);

		byte[] bFrame = null;
		try {
			bFrame = Base64.decode(base64, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		// Requires the full len bytes, unlike DataHex.get; otherwise returns defval.
		if (bFrame != null && bFrame.length >= len) {
			int v = 0;
			if (bigend > 0) {
				for (int i = 0; i < size; i++) {
					v *= 256;
					v += (bFrame[pos + size - 1 - i] & 0xFF); // 去掉负数的方法
				}
			} else {
				for (int i = 0; i < size; i++) {
					v *= 256;
					v += (bFrame[pos + i] & 0xFF); // 去掉负数的方法
				}
			}
			v += adj;
			// A decoded value equal to the invalid key's text returns defval as an int; with
			// invalid "255", a single byte FF gives defval instead of 255.
			return "" + (format.get("invalid").equals("" + v) ? format.getInt("defval") : v);
		} else {
			return format.get("defval");
		}
	}
}
