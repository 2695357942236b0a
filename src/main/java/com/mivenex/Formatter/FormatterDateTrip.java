/*
 * Shows a duration as hours with two decimals followed by the localized hour unit. get takes
 * seconds, or minutes when format.mode is "min"; set and type return null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterDateTrip implements IFormatter
{
	public static String format(long seconds) {
		String fmt = "%.2f%s";
		// For example, 5400 seconds is 90 minutes, which is 1.50 hours.
		float mins = (float) seconds / 60.f;
		float hours = mins / 60.f;
		String val = String.format(fmt, hours, Lang.get("lang.common.unit.hour2"));
		return val;
	}

	public static String format(String val0) {
		long seconds = 0;
		try {
			seconds = Long.parseLong(val0);
		}
		catch (Exception e) {
		}
		return format(seconds);
	}

	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String mode = cfg.get("format.mode");
		if(val.isEmpty())
			return val;

		long seconds = 0;
		try {
			// An unparsable value leaves 0 and so shows 0.00 hours.
			seconds = Long.parseLong(val);
		}
		catch (Exception e) {
		}
		if(mode.equals("min"))
			seconds *= 60;
		val = format(seconds);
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
