/*
 * Shows a duration in seconds as localized text that starts at its largest non-zero unit; set and
 * type return null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterTripTime implements IFormatter
{
	public static String format(long seconds) {
		String val;
		long mins = seconds / 60;
		long hours = mins / 60;
		long days = hours / 24;

		// Days show days, hours and minutes and drop seconds, so 90061 seconds is 1 day, 1 hour
		// and 1 minute. Hours show hours and minutes, so 3725 seconds is 1 hour and 2 minutes.
		if(days>0)
			val = String.format("%d%s%d%s%d%s",
					seconds / 24 / 60 / 60,
					Lang.get("lang.common.unit.day"),
					seconds % (24 * 60 * 60) / 60 / 60,
					Lang.get("lang.common.unit.hour2"),
					seconds % (60 * 60) / 60,
					Lang.get("lang.common.unit.minute")
			);
		else if(hours>0)
			val = String.format("%d%s%d%s",
					hours,
					Lang.get("lang.common.unit.hour2"),
					seconds % (60 * 60) / 60,
					Lang.get("lang.common.unit.minute")
			);
		else if(mins>0)
			val = String.format("%d%s%d%s",
					mins,
					Lang.get("lang.common.unit.minute"),
					seconds % 60,
					Lang.get("lang.common.unit.sec")
			);
		else
			val = String.format("%d%s",
					seconds % 60,
					Lang.get("lang.common.unit.sec")
			);
		return val;
	}

	public static String format(String val0) {
		long seconds = 0;
		// Text that does not parse counts as 0 seconds.
		try {
			seconds = Long.parseLong(val0);
		}
		catch (Exception e) {
		}
		return format(seconds);
	}

	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		if(val.isEmpty())
			return val;

		val = format(val);
		return val;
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
