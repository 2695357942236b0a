package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;

/**
 * Reads and writes a value through a data codec described inline under format.data (type, field,
 * len, pos, size...), the way format.struct does for a descriptor kept in data.struct.
 */
public class FormatterData implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		if (!cfg.has("format.data"))
			return val;
		String v = DataHelper.get(cfg.node("format.data"), node);
		// An empty decode falls back to the raw val.
		return v.isEmpty() ? val : v;
	}

	@Override
	public String set(TreeNode cfg, TreeNode node, String val) {
		if (!cfg.has("format.data"))
			return null;
		// null when there is no descriptor or the codec rejects it, as IFormatter.set requires.
		return DataHelper.set(cfg.node("format.data"), node, val) < 0 ? null : val;
	}

	@Override
	public String type() {
		return "data";
	}
}
