/*
 * Decodes a hex string field into text with Hex.hexStringToString and returns an empty string if
 * decoding throws; set and type return null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class FormatterHex2Ascii implements IFormatter {
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String str = "";
		try {
			str = Hex.hexStringToString(val);
		}
		catch (Exception e) {
		}
		return str;
	}

	@Override
	public String set(TreeNode cfg, TreeNode node, String val) {
		return null;
	}

	@Override
	public String type() {
		return null;
	}
}
