package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Scales a number by format.multiply (e.g. 0.1 turns 123 into 12.3). format.fmt is a
 * String.format pattern such as "%.1f"; without it whole results show without decimals.
 */
public class FormatterMultiply implements IFormatter
{
	static double factor(TreeNode cfg) {
		String f = cfg.get("format.multiply");
		try {
			return f.isEmpty() ? 1 : Double.parseDouble(f);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static String text(TreeNode cfg, double n) {
		String fmt = cfg.get("format.fmt");
		if (!fmt.isEmpty())
			return String.format(fmt, n);
		if (n == Math.rint(n))
			return "" + (long) n;
		return "" + n;
	}

	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		if (val.isEmpty())
			return cfg.get("defval");
		try {
			return text(cfg, Double.parseDouble(val.trim()) * factor(cfg));
		} catch (Exception e) {
			return val;
		}
	}

	// The shown value divided back by the factor; whole results are stored without decimals.
	@Override
	public String set(TreeNode cfg, TreeNode node, String val) {
		double f = factor(cfg);
		String field = cfg.get("field");
		if (field.isEmpty() || f == 0)
			return null;
		try {
			double n = Double.parseDouble(val.trim()) / f;
			String s = Math.abs(n - Math.rint(n)) < 1e-9 ? "" + (long) Math.rint(n) : "" + n;
			node.set(field, s);
			return s;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String type() {
		return "multiply";
	}
}
