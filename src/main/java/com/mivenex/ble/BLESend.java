package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

/**
 * Hands requests to the protocol of the current device: class Ble<dtype>, with the device's
 * "dtype", else application.btble.OF.dtype, else TQ07.
 */
public class BLESend {
	static final String DEF_DTYPE = "TQ07";

	public static byte[] scanRecord;				// advertisement of the key
	public static long _tmunlock, _tmlock;			// key acked the proximity unlock / lock
	public static long _timeunlock, _timelock;		// when an unlock / lock was sent
	public static int _unlocked, _locked;			// proximity unlocks / locks sent

	static IBleCmd _cmd;
	static String _dtype = "";

	public BLESend() {
	}

	/**
	 * Empty or "UN001" means the device has no usable type, so the app config's default type is
	 * used instead.
	 */
	static String dtype() {
		String t = UtilsField.getDevType(null);
		if (t.isEmpty() || t.equals("UN001"))
			t = UtilsApp.gsAppCfg().get("application.btble.OF.dtype");
		return t;
	}

	static IBleCmd create(String dtype) {
		try {
			// The class name comes from the type: "TQ07" loads com.mivenex.ble.BleTQ07. A class
			// that is not an IBleCmd gives null, like a missing one.
			Class<?> c = Class.forName("com.mivenex.ble.Ble" + dtype);
			if (IBleCmd.class.isAssignableFrom(c))
				return (IBleCmd) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.e("BLESend", "no protocol for " + dtype);
		}
		return null;
	}

	// The protocol object of the current device.
	public static synchronized IBleCmd cmd() {
		String t = dtype();
		// The protocol is kept while the device's type stays the same. A different type builds a
		// new one and clears the old.
		if (_cmd != null && t.equals(_dtype))
			return _cmd;
		IBleCmd c = create(t);
		if (c == null)
			c = create(UtilsApp.gsAppCfg().get("application.btble.OF.dtype"));
		if (c == null)
			c = create(DEF_DTYPE);
		if (_cmd != null)
			_cmd.clear();
		_cmd = c;
		// This holds the device's type, not the type that actually loaded, so a fallback is not
		// looked up again on each call.
		_dtype = t;
		return c;
	}

	public static boolean isValid() {
		return BluetoothControl.isConnected() && cmd().isValid();
	}

	public static void sendCmd(CmdRequest req) {
		// Without a valid link the request is answered with EC0175 at once, rather than waiting
		// out its timeout.
		if (!isValid()) {
			UtilsMsg.response(req._slot, req._mode, "EC0175");
			return;
		}
		req._tmsend = System.currentTimeMillis();
		cmd().sendCmd(req);
	}

	// A request of our own (shake, proximity): no screen waits for it.
	static void send(String trcd) {
		CmdRequest req = new CmdRequest();
		req._keys = new TreeNode();
		req._trcd = trcd;
		req._tid = UtilsField.tid();
		req._timeout = Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = -1;
		req._mode = 1;
		sendCmd(req);
	}

	public static void Lock() {
		_timelock = System.currentTimeMillis();
		send("303110");
	}

	public static void Unlock() {
		_timeunlock = System.currentTimeMillis();
		send("303115");
	}

	// Proximity unlock: sent even when one is still unanswered.
	public static void BleForceUnlock() {
		_unlocked = _locked + 1;
		// 0 marks this unlock as not yet acked by the key.
		_tmunlock = 0;
		_timeunlock = System.currentTimeMillis();
		send("303117");
	}
}
