package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the widgets of a view from its config and keeps them by view id (vid). A view config
 * lists its widgets under "views", in order, each named by its key and typed by "type" (a
 * registered creator name).
 */
public class ViewHelper {
	static Map<String, Class> _reg;
	static final Map<Integer, Map<String, IViewCreator>> _views = new TreeMap<>();
	static int _nextVid = 0;
	static String _lang = "";

	static synchronized Map<String, Class> reg() {
		// Built once, on first use. The app's creators are added after the built-in ones, so a
		// name it puts again replaces the built-in creator.
		if (_reg == null) {
			_reg = new TreeMap<>();
			_reg.put("ABS_IMG", CreatorAbsImg.class);
			_reg.put("ABS_IMG_ST", CreatorAbsImgSt.class);
			_reg.put("ABS_IMG_BTN", CreatorAbsImgBtn.class);
			_reg.put("ABS_IMG_LAB", CreatorAbsImgLab.class);
			_reg.put("ABS_IMG_ROTATE", CreatorAbsImgRotate.class);
			_reg.put("ABS_IMG_AMI", CreatorAbsImgAmi.class);
			MyApplication.getInstance().initViewCreateor(_reg);
		}
		return _reg;
	}

	// Builds vcfg's widgets into layout and grows rect's bottom to the lowest widget.
	public static int create(TreeNode widgetRoot, TreeNode vcfg, MyRelativeLayout layout, Rect rect) {
		int vid;
		synchronized (_views) {
			// Ids are never reused. The map entry is made before building so that build can add
			// the widgets to it.
			vid = _nextVid++;
			_views.put(vid, new LinkedHashMap<>());
		}
		// Config units to pixels; for example, _iw 1080 and _vw 360 give 3. Without a configured
		// width the rate is 1.
		float rate = layout._vw > 0 ? (float) layout._iw / layout._vw : 1;
		Rect area = new Rect(rect);
		// Starting at rect.top, a view with no widgets gives zero height.
		int bottom = rect.top;
		TreeNode views = vcfg.node("views");
		for (String name : views.enumerator(-1)) {
			IViewCreator c = build(vid, name, views.node(name), layout, area, rate);
			if (c != null)
				bottom = Math.max(bottom, (int) (c.it + c.ih));
		}
		rect.bottom = bottom;
		return vid;
	}

	static IViewCreator build(int vid, String name, TreeNode node, MyRelativeLayout layout, Rect area, float rate) {
		Class cls = reg().get(node.get("type"));
		// An unknown type builds no widget and is left out of the height.
		if (cls == null)
			return null;
		try {
			IViewCreator c = (IViewCreator) cls.getDeclaredConstructor().newInstance();
			c._name = name;
			c.create(vid, layout, node, area, rate);
			// Kept only once create has returned; a widget whose create throws is dropped. A
			// repeated name replaces the earlier widget.
			_views.get(vid).put(name, c);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Builds a widget config into its own layout (a popup), sized by its "width"/"height" in dp.
	public static int createView(TreeNode cfg, MyRelativeLayout layout, TreeNode root, int pvid) {
		layout._vw = cfg.getInt("width");
		layout._vh = cfg.getInt("height");
		layout._iw = DensityUtil.dip2px(layout.getContext(), layout._vw);
		layout._ih = DensityUtil.dip2px(layout.getContext(), layout._vh);
		// With dp sizes the rate is the screen density: width 300 at density 2 gives 600 px and
		// rate 2.
		return create(root, cfg, layout, new Rect(0, 0, layout._iw, layout._ih));
	}

	static ArrayList<IViewCreator> creators(int vid) {
		synchronized (_views) {
			Map<String, IViewCreator> m = _views.get(vid);
			// A copy, so callers loop without holding the lock; an unknown or released vid gives
			// an empty list.
			return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
		}
	}

	public static IViewCreator getCreator(int vid, String name) {
		synchronized (_views) {
			Map<String, IViewCreator> m = _views.get(vid);
			return m == null ? null : m.get(name);
		}
	}

	public static void setTrans(int vid, String trans) {
		for (IViewCreator c : creators(vid))
			c._trans = trans;
	}

	public static void release(int vid) {
		synchronized (_views) {
			// After release, every call with this vid does nothing.
			_views.remove(vid);
		}
	}

	public static void onResize(int vid) {
		for (IViewCreator c : creators(vid))
			c.onResize();
	}

	public static void viewDidAppear(int vid) {
		for (IViewCreator c : creators(vid))
			c.viewDidAppear();
	}

	// The language files are loaded again once for each new language, then the widgets re-read
	// their texts.
	public static void changeLang(int vid, TreeNode lang) {
		// Reloads only when the language has changed since the last call.
		if (!_lang.equals(Distribute.getLanguage())) {
			_lang = Distribute.getLanguage();
			UtilsApp.changLang();
		}
		for (IViewCreator c : creators(vid))
			c.changeLang(lang);
	}

	public static void updateField(int vid, TreeNode fields) {
		for (IViewCreator c : creators(vid))
			c.updateField(fields);
	}

	// Collects the widgets' input values into out.
	public static void setField(int vid, TreeNode out) {
		for (IViewCreator c : creators(vid))
			c.setField(out);
	}

	// A trigger redraws the widget it names ("id") with its fields.
	public static void sendTrigger(int vid, TreeNode trig) {
		sendTrigger(vid, trig.get("id"), trig);
	}

	public static void sendTrigger(int vid, String id, TreeNode fields) {
		IViewCreator c = getCreator(vid, id);
		if (c != null)
			c.updateField(fields);
	}

	// The node a widget action binds to: "dev" the current device, "config" the user settings,
	// "runtime" the login data, anything else the swap tree.
	static TreeNode bindNode(TreeNode act) {
		String bind = act.get("bind");
		// "dev" without a current device falls through to the swap tree.
		if (bind.equals("dev") && UtilsField.curdev() != null)
			return UtilsField.curdev();
		if (bind.equals("config"))
			return UtilsField.config();
		if (bind.equals("runtime"))
			return UtilsField.runtime();
		return UtilsApp.gsSwap();
	}

	public static String getBind(TreeNode act) {
		return bindNode(act).get(act.get("field"));
	}

	public static void setBind(int vid, TreeNode act, String value) {
		TreeNode node = bindNode(act);
		node.set(act.get("field"), value);
		// Only config changes are saved; the other nodes stay in memory. The view then redraws
		// with the bound node.
		if (node == UtilsField.config())
			UtilsField.saveConfig();
		updateField(vid, node);
	}

	// A menu item is open to the user when the login data marks its role ("menu.<role>" = 1).
	public static boolean checkMenuRole(String role) {
		// Any value but "1", including a missing one, denies the item.
		return UtilsField.runtime().get("menu." + role).equals("1");
	}
}
