package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Turns a field value into display text (get) and back (set); cfg is the widget's field config,
 * node the record the field is in, val the raw value.
 */
public interface IFormatter {
	/**
	 * Returns display text. An empty val gives defval in the number formatters.
	 */
	String get(TreeNode cfg, TreeNode node, String val);

	// Writes val into node and returns what was stored, or null when the formatter cannot write.
	String set(TreeNode cfg, TreeNode node, String val);

	/**
	 * The short name of the formatter, e.g. "multiply".
	 */
	String type();
}
