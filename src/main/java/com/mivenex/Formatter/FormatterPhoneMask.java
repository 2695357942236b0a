/*
 * Masks a value whose length is 5 to 29 by replacing every character except the last four with
 * '*', so "123456789" becomes "*****6789"; other values pass unchanged.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterPhoneMask implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		int ln = val.length();
		if(ln>4 && ln<30) {
			int l2 = ln - 4;
			String masks = "*********************************************".substring(0, l2);
			val = masks + val.substring(l2);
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
