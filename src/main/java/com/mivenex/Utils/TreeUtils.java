package com.mivenex.Utils;

/** Fills a language template: each "{name}" is replaced by vars' value of name. */
public class TreeUtils {
	public static String formatLang(TreeNode vars, String langKey) {
		String text = Lang.get(langKey);
		// Every key of vars is tried in turn, so a placeholder whose name is not in vars stays in
		// the text as written.
		for (String key : vars.enumerator(-1))
			text = text.replace("{" + key + "}", vars.get(key));
		return text;
	}
}
