package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;

/**
 * The user's state: login flag, login data (runtime), local settings (config), the device list
 * and the current device (tid), kept across restarts in the encrypted field file.
 */
public class UtilsField {
	static final String FILE = "field.cfg";
	static boolean _loaded = false;
	static final ArrayList<ConfigController> _upd = new ArrayList<>();

	static TreeNode cfg() {
		return UtilsApp.getCfg();
	}

	public static synchronized void checkAppStatus() {
		// Loads only once per process, so later calls keep the in-memory changes and do not read
		// the file again.
		if (_loaded)
			return;
		_loaded = true;
		TreeNode saved = new TreeNode();
		TreeJson.parse(saved, UtilsFile.load(Distribute.distribute(), FILE));
		cfg().copy(saved.node("cfg"));
		UtilsApp.getDevices().copy(saved.node("devs"));
	}

	public static synchronized void save() {
		TreeNode all = new TreeNode();
		// The file layout ("cfg" and "devs") must match what checkAppStatus reads back.
		all.node("cfg").copy(cfg());
		all.node("devs").copy(UtilsApp.getDevices());
		UtilsFile.save(all.toJson(), Distribute.distribute(), FILE);
	}

	public static void saveall() {
		save();
		UtilsVar.save();
	}

	public static void saveConfig() {
		save();
	}

	// Logs out: drops the login data and devices, keeps the settings.
	public static void clear() {
		// Nothing is written here; the logout is kept only after a later save.
		cfg().node("rt").clear();
		cfg().set("login", "0");
		cfg().set("tid", "");
		UtilsApp.getDevices().clear();
	}

	public static int login() {
		return cfg().getInt("login");
	}

	public static void setLogin(int v) {
		cfg().set("login", "" + v);
		save();
	}

	public static TreeNode runtime() {
		return cfg().node("rt");
	}

	public static void setRuntime(TreeNode body) {
		runtime().replace(body);
	}

	public static TreeNode config() {
		return cfg().node("config");
	}

	public static TreeNode devices() {
		return UtilsApp.getDevices().node("devs");
	}

	public static void updateDevList(TreeNode list) {
		devices().clear();
		for (String k : list.enumerator(-1)) {
			TreeNode d = list.node(k);
			// A device is keyed by its tid, or by its list key when it has none, so entries with
			// the same tid land on the same node.
			devices().node(getTid(d).isEmpty() ? k : getTid(d)).copy(d);
		}
	}

	public static TreeNode getDevice(String tid) {
		// Gives null for an empty tid or a tid not in the list.
		return tid.isEmpty() || !devices().has(tid) ? null : devices().node(tid);
	}

	public static TreeNode curdev() {
		return getDevice(tid());
	}

	public static String tid() {
		return cfg().get("tid");
	}

	public static void checkDefaultTid() {
		if (curdev() == null)
			setDefaultTid();
	}

	public static void setDefaultTid() {
		// The login data's "deftid" is used if that device exists, else the first listed device,
		// else "" for no device.
		String tid = runtime().get("deftid");
		if (getDevice(tid) == null) {
			tid = "";
			for (String k : devices().enumerator(-1)) {
				tid = k;
				break;
			}
		}
		// Not saved here, unlike updateSelDev.
		cfg().set("tid", tid);
	}

	public static void updateSelDev(String tid) {
		// An unknown tid is ignored and the selection stays unchanged.
		if (getDevice(tid) == null)
			return;
		cfg().set("tid", tid);
		save();
		sendUpdate(0, null);
	}

	public static TreeNode modules(String tid) {
		// Kept under the devices tree, so the modules are written with it by save.
		return UtilsApp.getDevices().node("mods").node(tid);
	}

	public static void updateModules(String tid, TreeNode rows) {
		modules(tid).replace(rows);
	}

	public static String uid() {
		return runtime().get("uid");
	}

	public static String ssk() {
		return runtime().get("ssk");
	}

	public static String iid() {
		return runtime().get("iid");
	}

	public static String imie() {
		TreeNode d = curdev();
		return d == null ? "" : d.get("imie");
	}

	public static String lphone() {
		return UtilsVar.getString("lphone");
	}

	public static String btkey() {
		return btkey(null);
	}

	public static String btkey(TreeNode dev) {
		if (dev == null)
			dev = curdev();
		return dev == null ? "" : dev.get("btkey");
	}

	// The device type ("dtype"); "" with no device, "UN001" when the device has none.
	public static String getDevType(TreeNode dev) {
		if (dev == null)
			dev = curdev();
		if (dev == null)
			return "";
		return dev.get("dtype").isEmpty() ? "UN001" : dev.get("dtype");
	}

	public static String getMapType() {
		String t = config().get("maptype");
		if (t.isEmpty())
			t = UtilsApp.gsAppCfg().get("application.config.maptype");
		// The user setting comes first, then the app config, then "google".
		return t.isEmpty() ? "google" : t;
	}

	public static String getTName(TreeNode dev) {
		// A device without a name shows its tid.
		return dev.get("dev_name").isEmpty() ? getTid(dev) : dev.get("dev_name");
	}

	public static String getTid(TreeNode dev) {
		return dev.get("tid");
	}

	public static String getVeclColor(TreeNode dev) {
		return dev.get("vcolor").isEmpty() ? "0" : dev.get("vcolor");
	}

	static String lloc(TreeNode n, String key) {
		// The "lloc.<key>" value wins over the same key at the node's top level.
		return n.has("lloc." + key) ? n.get("lloc." + key) : n.get(key);
	}

	public static String getStTempStr(TreeNode n) {
		String t = lloc(n, "temp");
		// An empty value stays empty, so no unit is shown on its own.
		return t.isEmpty() ? "" : t + "°C";
	}

	public static String getStVoltStr(TreeNode n) {
		String v = lloc(n, "volt");
		return v.isEmpty() ? "" : v + "V";
	}

	public static int getStAcc(TreeNode lloc) {
		return lloc.getInt("acc");
	}

	// How a command is sent: the chain step's "cmdmode" (0 server, 1 Bluetooth key), else by the
	// Bluetooth mode setting.
	public static int getCmdMode(TreeNode cfg) {
		if (!cfg.get("cmdmode").isEmpty())
			return cfg.getInt("cmdmode");
		return bleMode() ? 1 : 0;
	}

	public static boolean background() {
		ConfigActivity act = ConfigActivity.topActivity();
		// Counts as background when no config screen is on top or the top one is not resumed.
		return act == null || !act.isResumed2();
	}

	public static boolean bleMode() {
		return config().get("blemode").equals("1");
	}

	public static boolean btShake() {
		return config().get("btshake").equals("1");
	}

	public static boolean isShake() {
		return config().get("shake").equals("1");
	}

	public static boolean btpke() {
		return config().get("btpke").equals("1");
	}

	public static boolean isBlePke() {
		return bleMode() && btpke();
	}

	public static void setRetCode(TreeNode node, String code) {
		node.set("sys_head.ret", code);
	}

	public static void setBtOnline(String tid, boolean online) {
		TreeNode d = getDevice(tid);
		if (d != null)
			d.set("btol", online ? "1" : "0");
		// The redraw happens even when the tid is unknown.
		updateBtSt();
	}

	public static void updateBtSt() {
		sendUpdate(0, null);
	}

	// The device is online when its phone link (gsmol) or its GPS (gpsol) is.
	public static void updateOnline(TreeNode lloc) {
		lloc.set("online", (lloc.get("gsmol").equals("1") || lloc.get("gpsol").equals("1")) ? "1" : "0");
	}

	// Air conditioning state, one byte each: switch, ac, auto, front fog, temperature code.
	public static void parseAir(String hex) {
		TreeNode d = curdev();
		// Needs 5 bytes (10 hex digits), else nothing changes; non-hex digits make parseInt throw.
		// Example "0101000118" gives sw 1, ac 1, auto 0, fw_fog 1, temp 24.
		if (d == null || hex.length() < 10)
			return;
		String[] keys = {"sw", "ac", "auto", "fw_fog", "temp"};
		for (int i = 0; i < keys.length; i++)
			d.set("air." + keys[i], "" + Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
		sendUpdate(0, null);
	}

	// "vst" is the key's status as hex bytes; the bits of its first byte: 0 acc, 1 engine,
	// 2 locked, 3 trunk open, 4 any door open.
	public static void parseVstStatus(TreeNode lloc) {
		String vst = lloc.get("vst");
		// Fewer than 2 characters reads as 0, which clears all five flags. Example "15" is 10101
		// in binary: acc 1, eng 0, lockst 1, trunk 0, dorst 1.
		int b0 = vst.length() >= 2 ? Integer.parseInt(vst.substring(0, 2), 16) : 0;
		String[] keys = {"acc", "eng", "lockst", "trunk", "dorst"};
		for (int i = 0; i < keys.length; i++)
			lloc.set(keys[i], ((b0 >> i) & 1) + "");
	}

	public static void regUpdate(ConfigController ctrl) {
		synchronized (_upd) {
			// A controller is registered at most once, so registering again does not double its
			// redraws.
			if (!_upd.contains(ctrl))
				_upd.add(ctrl);
		}
	}

	public static void unregUpdate(ConfigController ctrl) {
		synchronized (_upd) {
			_upd.remove(ctrl);
		}
	}

	// Redraws the widgets of the shown screens with node, or with the current device.
	public static void sendUpdate(int mode, final TreeNode node) {
		// Runs on the main thread because it touches views; the current device is read when the
		// task runs, not when it is posted.
		new Handler(Looper.getMainLooper()).post(() -> {
			TreeNode data = node != null ? node : curdev();
			if (data == null)
				return;
			ArrayList<ConfigController> list;
			synchronized (_upd) {
				// The list is copied under the lock so that controllers can register or unregister
				// while the redraw loop runs.
				list = new ArrayList<>(_upd);
			}
			for (ConfigController c : list)
				ViewHelper.updateField(c.getVid(), data);
		});
	}
}
