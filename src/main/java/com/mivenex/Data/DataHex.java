/*
 * Copies a fixed run of bytes between a hex string and a base64-encoded byte frame stored in a
 * record field, using len, pos and size from a format node. set decodes the frame, zero-pads it to
 * len, overwrites size bytes at pos from val and stores the re-encoded frame. get returns those
 * size bytes as hex. The dinfo field maps to lloc.dinfo as in the other codecs.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

/** Hex数据格式 **/
public class DataHex implements IData {
	public String type() {
		return "hex";
	}

	public int set(TreeNode format, TreeNode record, String val) {
		int len = format.getInt("len");
		int pos = format.getInt("pos");
		int size = format.getInt("size");
		String field = format.get("field");

		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (field.isEmpty()) field = format.get("field");
		// Returns -1 when the byte run does not fit in len; otherwise 0, including when encoding
		// throws and nothing is stored.
		if (len < 1 || pos >= len || pos + size > len) return -1;

		String base64 = record.get(field);
		if (base64.isEmpty() && field.equals("dinfo")) base64 = record.get("lloc.dinfo");

		byte[] bFrame = null;
		try {
			bFrame = Base64.decode(base64, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		// An undecodable frame becomes len zero bytes; a shorter one keeps its bytes and is
		// zero-extended to len.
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

		// A val of fewer than size bytes is zero-filled up to size.
		byte[] bSrc = Hex.hex2byte(val);
		for (int i = 0; i < size; i++) {
			bFrame[pos + i] = i < bSrc.length ? bSrc[i] : 0;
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
		// Only pos + size bytes are needed here, not the full len that set pads to; shorter or
		// undecodable frames give defval.
		if (bFrame != null && bFrame.length >= pos + size) {
			byte[] bDest = new byte[size];
			for (int i = 0; i < size; i++) bDest[i] += bFrame[pos + i];
			return Hex.bytesToHex(bDest);
		} else {
			return format.get("defval");
		}
	}
}
