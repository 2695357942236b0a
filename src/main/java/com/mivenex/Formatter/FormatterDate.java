/*
 * Formats a timestamp field with the pattern in format.fmt. When field2 names a second timestamp
 * in the node, it is appended after a dash to show a time range; set and type return null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

public class FormatterDate implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String fmt = cfg.get("format.fmt");
		String field2 = cfg.get("field2");
		long n = 0;
		// A value of ten digits is read as seconds and scaled to milliseconds, other lengths are
		// taken as milliseconds, and an unparsable value leaves n at 0.
		try {
			if(val.length()==10)
				n = Long.parseLong(val) * 1000;
			else
				n = Long.parseLong(val);
		}
		catch (Exception e) {
		}
		if(!val.isEmpty()) {
			val = DateTime.format(n, fmt, 0);
		}

		//时间段
		if(!field2.isEmpty()) {
			String val2 = node.get(field2);
			if(!val2.isEmpty()) {
				long n2 = 0;
				try {
					if(val2.length()==10)
						n2 = Long.parseLong(val2) * 1000;
					else
						n2 = Long.parseLong(val2);
				}
				catch (Exception e) {
				}
				if(n2>0){
					val += "-" + DateTime.format(n2, fmt, 0);
				}
			}
		}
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
