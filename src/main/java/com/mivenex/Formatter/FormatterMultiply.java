package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Scales a number by format.multiply (e.g. 0.1 turns 123 into 12.3). format.fmt is a
 * String.format pattern such as "%.1f".
 */
public class FormatterMultiply implements IFormatter
{
	static double factor(TreeNode cfg) {
		String f = cfg.get("format.multiply");
		try {
			// An empty or unreadable factor is 1, which leaves the value unchanged.
			return f.isEmpty() ? 1 : Double.parseDouble(f);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	// Without format.fmt: up to 6 decimals, trailing zeros dropped (0.1 x 3 shows 0.3).
	static String text(TreeNode cfg, double n) {
		String fmt = cfg.get("format.fmt");
		if (!fmt.isEmpty())
			return String.format(fmt, n);
		return BigDecimal.valueOf(n).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		if (val.isEmpty())
			return cfg.get("defval");
		try {
			// Catching Exception also catches a bad format.fmt, which then shows the raw val.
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
		// A zero factor would divide by zero. Without a field there is nowhere to write.
		if (field.isEmpty() || f == 0)
			return null;
		try {
			double n = Double.parseDouble(val.trim()) / f;
			// The 1e-9 tolerance absorbs float error: 12.3 / 0.1 may come out off in its last bits
			// but is stored as "123".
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
