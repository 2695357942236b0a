/*
 * Subtracts the second configured operand from the first and returns the difference as text, or ""
 * when either operand fails to parse.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class FormatterSub implements IFormatter
{
	@Override
	public String get(TreeNode cfg, TreeNode node, String val) {
		String opr1 = cfg.get("format.opr1");
		String opr2 = cfg.get("format.opr2");
		String bindType = cfg.get("databind.type");
		String type = cfg.get("format.type");
		String opr1val;
		String opr2val;
		String valstr = "";

		// When databind.type is set, an empty databind.config gives "". "config" reads both
		// operand keys from the runtime store, "dev" reads them from the current device, and any
		// other type uses empty operands. Without a binding, both operands come from the node.
		if(!bindType.isEmpty()) {
			String path = cfg.get("databind.config");
			if(path.isEmpty())
				return "";

			if(bindType.equals("config")) {
				opr1val = UtilsApp.gsRuntime().get(opr1);
				opr2val = UtilsApp.gsRuntime().get(opr2);
			}
			else if(bindType.equals("dev")) {
				TreeNode dev = UtilsField.curdev();
				if(dev!=null) {
					opr1val = dev.get(opr1);
					opr2val = dev.get(opr2);
				}
				else
					opr1val = opr2val = "";
			}
			else
				opr1val = opr2val = "";
		}
		else {
			opr1val = node.get(opr1);
			opr2val = node.get(opr2);
		}
		try {
			// format.type "double" subtracts as float, "long" as long and anything else as int.
			// For example, "1.5" minus "0.5" gives "1.0" as double but fails as int.
			if("double".equals(type)) {
				float n = Float.parseFloat(opr1val) - Float.parseFloat(opr2val);
				valstr = ""+n;
			} else if("long".equals(type)) {
				long n = Long.parseLong(opr1val) - Long.parseLong(opr2val);
				valstr = ""+n;
			} else {
				int n = Integer.parseInt(opr1val) - Integer.parseInt(opr2val);
				valstr = ""+n;
			}
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valstr;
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
