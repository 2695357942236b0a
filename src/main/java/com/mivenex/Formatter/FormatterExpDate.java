package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * An expiry date in epoch seconds (or 13-digit ms): negative or 1 means no expiry
 * (lang.common.unit.date_unimlined), a past date gets lang.common.unit.expired appended.
 * format.fmt is the DateTime pattern, "Y-m-d" by default.
 */
public class FormatterExpDate implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		if (val.isEmpty())
			return cfg.get("defval");
		long ed;
		try {
			ed = Long.parseLong(val.trim());
		} catch (NumberFormatException e) {
			return val;
		}
		// Checked before the ms division, so -1 and 1 mean no expiry in either unit.
		if (ed < 0 || ed == 1)
			return Lang.get("lang.common.unit.date_unimlined");
		// 13 digits are read as milliseconds, e.g. 1700000000000 becomes 1700000000.
		if (val.trim().length() == 13)
			ed /= 1000;
		String fmt = cfg.get("format.fmt");
		String s = DateTime.format(ed, fmt.isEmpty() ? "Y-m-d" : fmt, 0);
		// 0 shows the epoch date without the expired mark.
		if (ed > 1 && ed < System.currentTimeMillis() / 1000)
			s += Lang.get("lang.common.unit.expired");
		return s;
	}

	@Override
	public String set(TreeNode cfg, TreeNode node, String val) {
		// Read-only: nothing is written back.
		return null;
	}

	@Override
	public String type() {
		return "expdate";
	}
}
