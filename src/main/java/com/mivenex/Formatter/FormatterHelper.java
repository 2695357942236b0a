/*
 * Keeps a registry of formatters keyed by format type and runs the shared read and write steps for
 * configured fields. Each getter reads the field's raw value from the node, and an app-config
 * struct named by format.struct can override it through DataHelper. The getter then either applies
 * defval or passes the value to the formatter chosen by type; set writes in the other direction.
 * The registry is filled lazily, so each public method calls init before using it.
 */
package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper {
	/**
	 * Shared by all callers. "date" and "datetime" map to separate instances of the same
	 * FormatterDate class.
	 */
	static Map<String, IFormatter> _fmts = new TreeMap<String, IFormatter>();
	/**
	 * Fills the map only while it is empty, so later calls do nothing. The filled map is then
	 * passed to MyApplication.initFormatter.
	 */
	static void init() {
		if(_fmts.isEmpty()) {
			_fmts.put("dict", new FormatterDict());
			_fmts.put("date", new FormatterDate());
			_fmts.put("datetime", new FormatterDate());
			_fmts.put("latlng", new FormatterLatLng());
			_fmts.put("phoneMask", new FormatterPhoneMask());
			_fmts.put("sub", new FormatterSub());
			_fmts.put("multiply", new FormatterMultiply());
			_fmts.put("expdate", new FormatterExpDate());
			_fmts.put("triptime", new FormatterTripTime());
			_fmts.put("datetrip", new FormatterDateTrip());
			_fmts.put("data", new FormatterData());
			_fmts.put("bits", new FormatterBits());
			_fmts.put("int", new FormatterInt());
			_fmts.put("hex2asc", new FormatterHex2Ascii());

			MyApplication.initFormatter(_fmts);
		}
	}

	/**
	 * Returns the raw field value, or the struct value when one is configured and non-empty,
	 * without applying defval or any formatter.
	 */
	public static String getval(TreeNode cfg, TreeNode node)
	{
		String val = "";
		String field = cfg.get("field");
		String defval = cfg.get("defval");
		val = node.get(field);
		String type = cfg.get("format.type");
		String struct = cfg.get("format.struct");

		init();
		if(!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
			String v = DataHelper.get(UtilsApp.gsAppCfg().node(struct), node);
			if(!v.isEmpty())
				val = v;
		}

		return val;
	}

	public static String getStyle(TreeNode cfg, TreeNode node)
	{
		String val = "";
		String stylefield = cfg.get("visibile.stylefield");
		String defval = cfg.get("defval");
		String type = cfg.get("format.type");
		String struct = cfg.get("format.struct");

		if(stylefield.isEmpty())
			stylefield = cfg.get("stylefield");
		val = node.get(stylefield);
		// Only a style field that matches the display field goes through struct, defval and the
		// formatter. Any other style field value is returned as read.
		if(!stylefield.equals(cfg.get("field")))
			return val;

		init();
		if(!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
			String v = DataHelper.get(UtilsApp.gsAppCfg().node(struct), node);
			if(!v.isEmpty())
				val = v;
		}

		if(type.isEmpty()) {
			if(val.isEmpty() && !defval.isEmpty())
				val = defval;
		}
		else {
			IFormatter fmt = _fmts.get(type);
			if(fmt==null)
				return val;
			val = fmt.get(cfg, node, val);
		}
		return val;
	}

	public static String get(TreeNode cfg, TreeNode node)
	{
		String val = "";
		String field = cfg.get("field");
		String defval = cfg.get("defval");
		val = node.get(field);
		String type = cfg.get("format.type");
		String struct = cfg.get("format.struct");

		init();
		if(!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
			String v = DataHelper.get(UtilsApp.gsAppCfg().node(struct), node);
			if(!v.isEmpty())
				val = v;
		}

		if(type.isEmpty()) {
			if(val.isEmpty() && !defval.isEmpty())
				val = defval;
		}
		else {
			// An unknown type returns the value as it is, without the defval fallback.
			IFormatter fmt = _fmts.get(type);
			if(fmt==null)
				return val;
			val = fmt.get(cfg, node, val);
		}
		return val;
	}

	/**
	 * Works like get(cfg, node), except that type and struct come from the separate format node.
	 * The chosen formatter still receives cfg, so it reads its own settings from cfg.
	 */
	public static String get(TreeNode cfg, TreeNode format, TreeNode node)
	{
		String val = "";
		String field = cfg.get("field");
		String defval = cfg.get("defval");
		val = node.get(field);
		String type = format.get("type");
		String struct = format.get("struct");

		init();
		if(!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
			String v = DataHelper.get(UtilsApp.gsAppCfg().node(struct), node);
			if(!v.isEmpty())
				val = v;
		}

		if(type.isEmpty()) {
			if(val.isEmpty() && !defval.isEmpty())
				val = defval;
		}
		else {
			IFormatter fmt = _fmts.get(type);
			if(fmt==null)
				return val;
			val = fmt.get(cfg, node, val);
		}
		return val;
	}

	/**
	 * Returns -1 when there is no field or the type is unknown, but the unknown-type case still
	 * stores the raw value; otherwise returns 0. A struct takes the write ahead of any formatter,
	 * and the string the formatter returns is ignored.
	 */
	public static int set(TreeNode cfg, TreeNode node, String val)
	{
		String field = cfg.get("field");
		String defval = cfg.get("defval");
		String type = cfg.get("format.type");
		String struct = cfg.get("format.struct");

		init();
		if(field.isEmpty())
			return -1;
		if(!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
			DataHelper.set(UtilsApp.gsAppCfg().node(struct), node, val);
			return 0;
		}
		else if(type.isEmpty()) {
			node.set(field, val);
			return 0;
		}
		else {
			IFormatter fmt = _fmts.get(type);
			if(fmt==null) {
				node.set(field, val);
				return -1;
			}
			fmt.set(cfg, node, val);
			return 0;
		}
	}
}
