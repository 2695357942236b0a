package com.mivenex.Utils;

/**
 * Language strings loaded from filelist.language into _lang; keys are full paths such as
 * "lang.usr.field.paswd".
 */
public class Lang {
	public TreeNode _lang = new TreeNode();

	public static String get(String key) {
		// A missing key gives "".
		return UtilsApp.gsLang._lang.get(key);
	}

	public static TreeNode node(String path) {
		return UtilsApp.gsLang._lang.node(path);
	}
}
