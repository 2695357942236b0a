package com.mivenex.Controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The screens: a registry of controller classes by name and the stack of screens shown in the
 * top activity. A screen named N is configured by "widget.model.N"; its "controller" key names
 * the registered class, ConfigController when it names none; its "updst" the status it polls
 * (ConfigController._updst).
 */
public class ControllerHelper {
	public interface CfgCreator {
		ConfigController newObject(Context context);
	}

	/**
	 * Built on first use; MyApplication adds its own controllers.
	 */
	static TreeMap<String, CfgCreator> _reg;
	/**
	 * Last entry is the top; the screens below stay in the frame, hidden.
	 */
	static final ArrayList<ConfigController> _stack = new ArrayList<>();
	/**
	 * Widget trees by view id, dropped when their screen is removed or rebuilt.
	 */
	static final TreeMap<Integer, TreeNode> _widgets = new TreeMap<>();

	static synchronized TreeMap<String, CfgCreator> reg() {
		if (_reg == null) {
			_reg = new TreeMap<>();
			_reg.put("ConfigController", ConfigController::new);
			_reg.put("TitleController", TitleController::new);
			_reg.put("TouchIDController", TouchIDController::new);
			_reg.put("DrawLock", DrawLockController::new);
			MyApplication.getInstance().initController(_reg);
		}
		return _reg;
	}

	public static ConfigController top() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
	}

	public static int size() {
		return _stack.size();
	}

	// Builds the screen named name (see the class comment), or null when nothing can build it.
	public static ConfigController create(String name) {
		ConfigActivity act = ConfigActivity.topActivity();
		String path = "widget.model." + name;
		// A registered name wins over the model's "controller" key: "DrawLock" needs no
		// widget.model entry.
		CfgCreator creator = reg().get(name);
		if (creator == null)
			creator = reg().get(UtilsApp.gsAppCfg().get(path + ".controller").isEmpty() ? "ConfigController"
					: UtilsApp.gsAppCfg().get(path + ".controller"));
		// Unknown controller or no activity: null, and show opens nothing.
		if (creator == null || act == null)
			return null;
		ConfigController ctrl = creator.newObject(act);
		ctrl.setTitle(name);
		ctrl.setConfig(path);
		ctrl._activity = act;
		ctrl._updst = UtilsApp.gsAppCfg().getInt(path + ".updst");
		return ctrl;
	}

	// Opens the screen named name above the current one.
	public static ConfigController show(String name, String trans) {
		ConfigController ctrl = create(name);
		if (ctrl == null)
			return null;
		ctrl.setTrans(trans);
		push(ctrl);
		return ctrl;
	}

	public static void push(ConfigController ctrl) {
		ConfigController top = top();
		if (top != null) {
			// The old top is hidden, not removed, so a pop brings it back as it was.
			top.viewDidDisappear();
			top.setVisibility(View.GONE);
		}
		_stack.add(ctrl);
		// Registered before its views are built, so updates reach it from the start.
		UtilsField.regUpdate(ctrl);
		ctrl._activity.frame().addView(ctrl);
		// The screen is built in the colour applied now; a changed one is applied first (that
		// empties the image caches).
		ctrl._skincolor = AssetsUtil._skinColor;
		ctrl.checkSkinColor();
		ctrl.viewDidLoad();
		ctrl.viewDidAppear();
	}

	// Closes every screen, then opens the named one alone.
	public static void showLogin(String name) {
		clear();
		show(name, "");
	}

	public static void showMain() {
		String name = UtilsApp.gsAppCfg().get("application.main");
		showLogin(name.isEmpty() ? "MainController" : name);
		// The status channel and the key connection start only once the main screen is up.
		SendTcpStatus.checkConnect(System.currentTimeMillis());
		if (UtilsField.bleMode())
			BluetoothControl.checkAutoConnect();
	}

	static void clear() {
		// Removed from the top down.
		while (!_stack.isEmpty())
			remove(top());
	}

	static void remove(ConfigController ctrl) {
		// Only the top screen was visible, so only it gets viewDidDisappear.
		if (_stack.indexOf(ctrl) == _stack.size() - 1)
			ctrl.viewDidDisappear();
		_stack.remove(ctrl);
		UtilsField.unregUpdate(ctrl);
		ctrl.viewDidUnload();
		ctrl.onDestroy();
		_widgets.remove(ctrl.getVid());
		if (ctrl.getParent() != null)
			((ViewGroup) ctrl.getParent()).removeView(ctrl);
	}

	public static void popControler(boolean animated) {
		ConfigController top = top();
		if (top != null)
			popControler(top, animated);
	}

	// The first screen is never popped: a pop of it is ignored.
	public static void popControler(ConfigController ctrl, boolean animated) {
		if (_stack.size() <= 1 || !_stack.contains(ctrl))
			return;
		boolean wasTop = ctrl == top();
		remove(ctrl);
		ConfigController top = top();
		if (wasTop && top != null) {
			top.setVisibility(View.VISIBLE);
			// A colour changed while the screen was hidden: it is built again in that colour.
			if (top.checkSkinColor()) {
				// Views and widget tree are dropped before viewDidLoad builds them again.
				ViewHelper.release(top.getVid());
				_widgets.remove(top.getVid());
				top.viewDidLoad();
			}
			top.viewDidAppear();
		}
	}

	public static void unregNotify(ConfigController ctrl) {
		UtilsField.unregUpdate(ctrl);
	}

	public static void addLoadingText(String langKey) {
		UtilsDialog.setWaitingText(Lang.get(langKey));
	}

	// Records the widget tree of a shown view and draws it with the settings and the current car.
	public static void setWidget(int vid, TreeNode widget) {
		_widgets.put(vid, widget);
		// Settings are drawn first, then the current car's status.
		ViewHelper.viewDidAppear(vid);
		ViewHelper.updateField(vid, UtilsField.config());
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
			ViewHelper.updateField(vid, dev);
	}

	public static void sendTrigger(TreeNode trig) {
		ConfigController top = top();
		if (top != null)
			top.onTrigger(trig);
	}

	public static void sendUpdate(int mode, TreeNode node) {
		UtilsField.sendUpdate(mode, node);
	}
}
