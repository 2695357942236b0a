/*
 * Routes typed reads and writes of record values through codecs looked up by the format node's
 * type key. init fills the shared static map _fmts once with the bits, int, hex and str codecs and
 * passes it to MyApplication.initData; every path that reaches a codec calls init first. getcfg
 * and setcfg resolve a named entry under data.struct in the app config, and getval and setval
 * follow a field's format.struct path. get and set then make the codec call, with the node's bind
 * key able to replace the passed record with the current device or the runtime node.
 */
package com.mivenex.Data;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

// 数据格式编解码
public class DataHelper {
	/**
	 * Keyed by type string and shared by all callers; it is filled lazily, so it holds no codec
	 * before the first init call.
	 */
	static Map<String, IData> _fmts = new TreeMap<String, IData>();

	static void init() {
		// The emptiness check keeps later calls from registering the codecs again.
		if (_fmts.isEmpty()) {
			_fmts.put("bits", new DataBits());
			_fmts.put("int", new DataInt());
			_fmts.put("hex", new DataHex());
			_fmts.put("str", new DataStr());
			MyApplication.initData(_fmts);
		}
	}

	// **********************************************
	// **** 获取格式
	static public String getval(TreeNode fmt, TreeNode frm, String field) {
		String format = fmt.get("format.struct");
		String defval = fmt.get("defval");
		// Only a format.struct path that exists in the app config is decoded; an empty decoded
		// value also falls back to the raw field.
		if (!format.isEmpty() && UtilsApp.gsAppCfg().has(format)) {
			String spe = get(UtilsApp.gsAppCfg().node(format), frm);
			if (spe.isEmpty()) {
				return frm.get(field);
			} else {
				return spe;
			}
		} else {
			return frm.get(field);
		}
	}

	// **********************************************
	// **** 获取配置
	static public int getcfgInt(String format, int defval) {
		String cfg = getcfg(format);
		if (cfg.isEmpty()) {
			return defval;
		}
		try {
			return Integer.parseInt(cfg);
		} catch (Exception e) {
			return defval;
		}
	}

	static public String getcfg(String format, String defval) {
		String cfg = getcfg(format);
		if (cfg.isEmpty()) {
			return defval;
		}
		return cfg;
	}

	/**
	 * Returns "0" when no data.struct entry exists. Returns defval when bind is neither dev nor
	 * runtime, or when there is no current device. Returns defval or "1" when type is empty, and
	 * "1" for a type with no codec.
	 */
	static public String getcfg(String format) {
		String path = "data.struct." + format;
		if (!UtilsApp.gsAppCfg().has(path)) {
			return "0";
		}

		TreeNode fmt = UtilsApp.gsAppCfg().node(path);
		String defval = fmt.get("defval");
		String type = fmt.get("type");
		String bind = fmt.get("bind");
		TreeNode frm = null;
		if (bind.equals("dev")) {
			frm = UtilsField.curdev();
			if (frm == null)
				return defval;
		} else if (bind.equals("runtime")) {
			frm = UtilsField.runtime();
		} else {
			return defval;
		}

		init();
		if (type.isEmpty()) {
			if (!defval.isEmpty()) {
				return defval;
			} else {
				return "1";
			}
		}

		IData dat = _fmts.get(type);
		if (dat == null)
			return "1";

		return dat.get(fmt, frm);
	}

	// **********************************************
	// **** 获取值 (闭包版本, 格式描述在dat中
	static public String get(TreeNode dat, TreeNode frm) {
		String defval = dat.get("defval");
		String type = dat.get("type");
		init();
		if (type.isEmpty()) {
			if (!defval.isEmpty()) {
				return defval;
			} else {
				return "";
			}
		}

		IData fmt = _fmts.get(type);
		if (fmt == null)
			return "";

		String bind = dat.get("bind");
		if (bind.equals("dev") && UtilsField.curdev() != null) {
			frm = UtilsField.curdev();
		} else if (bind.equals("runtime")) {
			frm = UtilsField.runtime();
		}
		String ret = fmt.get(dat, frm);
		return ret;
	}

	// **********************************************
	// **** 设置格式
	static public int setval(TreeNode fmt, TreeNode frm, String field, String value) {
		String format = fmt.get("format.struct");
		if (!format.isEmpty() && UtilsApp.gsAppCfg().has(format)) {
			return set(UtilsApp.gsAppCfg().node(format), frm, value);
		} else {
			frm.set(field, value);
			return 0;
		}
	}

	// **********************************************
	// **** 设置配置
	static public int setcfg(String format, String hex) {
		String path = "data.struct." + format;
		if (!UtilsApp.gsAppCfg().has(path)) {
			return -1;
		}

		TreeNode fmt = UtilsApp.gsAppCfg().node(path);
		String defval = fmt.get("defval");
		String type = fmt.get("type");
		String bind = fmt.get("bind");
		TreeNode frm = null;
		if (bind.equals("dev")) {
			frm = UtilsField.curdev();
			if (frm == null)
				return -1;
		} else if (bind.equals("runtime")) {
			frm = UtilsField.runtime();
		} else {
			return -1;
		}

		init();
		if (type.isEmpty()) {
			return -1;
		}

		IData dat = _fmts.get(type);
		if (dat == null)
			return -1;

		return dat.set(fmt, frm, hex);
	}

	// **********************************************
	// **** 设置值 (闭包版本, 格式描述在dat中
	static public int set(TreeNode dat, TreeNode Frm, String value) {
		String type = dat.get("type");
		String bind = dat.get("bind");
		init();
		if (type.isEmpty()) {
			return -1;
		}

		IData fmt = _fmts.get(type);
		if (fmt == null)
			return -1;

		TreeNode frm = null;
		// dev and runtime bind as in get; dev falls back to the passed record when no current device
		// exists.
		if (bind.equals("dev") && UtilsField.curdev() != null) {
			frm = UtilsField.curdev();
		} else if (bind.equals("runtime")) {
			frm = UtilsField.runtime();
		} else {
			frm = Frm;
		}
		int ret = fmt.set(dat, frm, value);
		return ret;
	}
}
