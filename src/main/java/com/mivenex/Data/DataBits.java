/*
 * Packs and unpacks a small bit field inside a base64-encoded byte frame held in a record field.
 * The layout comes from a format node: frame length len, byte pos, starting bit off, bit count
 * size and additive adj. set decodes the frame, pads it, rewrites the chosen bits from val minus
 * adj and stores the re-encoded frame. get decodes the same frame and returns the bits as a
 * decimal string plus adj. For the field name dinfo, get reads and set writes the key lloc.dinfo
 * instead.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

/** 比特数据格式 **/
public class DataBits implements IData {
	public String type() {
		return "bits";
	}

	/**
	 * Returns -1 when the layout is out of range, otherwise 0 even if encoding fails. Example: off
	 * 2, size 3, val "5" and adj 0 set bits 2 and 4 of byte pos and clear bit 3, keeping the other
	 * bits.
	 */
	public int set(TreeNode format, TreeNode record, String val) {
		int len = format.getInt("len");
		int pos = format.getInt("pos");
		int off = format.getInt("off"); // 偏移量
		int size = format.getInt("size"); // 位数
		int adj = format.getInt("adj");
		String field = format.get("field");

		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		if (field.isEmpty()) field = format.get("field");
		if (len < 1 || pos >= len || off < 0 || off > 7) return -1;

		String base64 = record.get(field);
		if (base64.isEmpty() && field.equals("dinfo")) base64 = record.get("lloc.dinfo");

		byte[] bFrame = null;
		try {
			bFrame = Base64.decode(base64, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		// A frame that is missing or undecodable becomes len zero bytes; a shorter one is
		// zero-padded to len, keeping its bytes.
		if (bFrame == null || bFrame.length < len) {
			String hexWork = bFrame == null ? "" : Hex.bytesToHex(bFrame);
			for (int i = hexWork.length() / 2; i < len; i++)
				hexWork = hexWork + "00";
			len = format.getInt("len");
			bFrame = Hex.hexToBytes(hexWork);
		}
		int v = 0;
		try {
			// A non-numeric val leaves v at 0, so every bit in the field is cleared.
			v = Integer.parseInt(val) - adj;
		} catch (NumberFormatException e) {
		}
		for (int i = 0; i < size; i++) {
			if ((1 << i & v) > 0) {
				bFrame[pos] |= (1 << (off + i));
			} else {
				bFrame[pos] &= ~(1 << (off + i));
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
		int off = format.getInt("off"); // 偏移量
		int size = format.getInt("size"); // 位数
		int adj = format.getInt("adj");
		String field = format.get("field");

		// A non-empty index replaces pos, off and size with a single bit; index 11 gives pos 1,
		// off 3.
		if (!format.get("index").isEmpty()) {
			int index = format.getInt("index", 16);
			pos = index / 8;
			off = index % 8;
			size = 1;
		}
		if (size < 0) size = 1;
		if (pos < 0) pos = 0;
		// Here, unlike set, a field that would run past bit 7 is rejected.
		if (len < 1 || pos >= len || off < 0 || off > 7 || off + size > 8) return "0";

		String base64 = field.equals("dinfo") ? record.get("lloc.dinfo") : record.get(field);
 
		byte[] bFrame = null;
		try {
			bFrame = Base64.decode(base64, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		// A frame shorter than len yields defval, not zero-padded bits.
		if (bFrame != null && bFrame.length >= len) {
			int v = 0;
			for (int i = 0; i < size; i++) {
				if ((bFrame[pos] & (1 << (off + i))) > 0) {
					v += (1 << i);
				}
			}
			v += adj;
			return "" + v;
		} else {
			return format.get("defval");
		}
	}
}
