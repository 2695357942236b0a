/*
 * Maps a value to the localized text under the key format.dict + "." + value. If that text is
 * empty, an empty value tries ".empty", then ".default" is tried, and if all are empty the raw
 * value is returned.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterDict implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String dict = cfg.get("format.dict");
		String val2 = Lang.get(dict+"."+val);
		if(val2.isEmpty()) {
			if(val.isEmpty()){
				val2 = Lang.get(dict+".empty");
				if(!val2.isEmpty())
					return val2;
			}
			val2 = Lang.get(dict+".default");
		}
		if(val2.isEmpty())
		    return val;
		return val2;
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
