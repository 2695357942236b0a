package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/**
 * A codec of one value kept in a device record: format is the data.struct descriptor (field, len,
 * pos, size...), record the node holding the field.
 */
public interface IData {
	/**
	 * The field's value as text, read as the descriptor says.
	 */
	String get(TreeNode format, TreeNode record);

	// Returns 0, or -1 when the descriptor does not fit.
	int set(TreeNode format, TreeNode record, String val);

	String type();
}
