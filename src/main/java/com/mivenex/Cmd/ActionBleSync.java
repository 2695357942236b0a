package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * What the Bluetooth key carried out, per transaction code: when its frame was sent, when the
 * key answered (and with what), when the car's status confirmed it. A command the key carried
 * out is sent on to the car server under its own code with body src "ble", so the server's
 * state of the car follows what was done over Bluetooth.
 */
public class ActionBleSync {
	static final TreeNode _rows = new TreeNode();

	/**
	 * Rows are keyed by the current device tid plus the code, so each car keeps its own row per
	 * command.
	 */
	static TreeNode row(String trcd) {
		return _rows.node(UtilsField.tid() + "." + trcd);
	}

	static String now() {
		return "" + System.currentTimeMillis();
	}

	// The frame of a request was written to the key.
	public static synchronized void addCtrl(CmdRequest req) {
		TreeNode r = row(req._trcd);
		r.set("ctl", now());
		r.set("seq", req._seq);
		// Clears the answer and status times of an earlier run of the same code, so they cannot
		// pass for this one.
		r.set("rsp", "");
		r.set("st", "");
	}

	// The key answered a query with value.
	public static synchronized void addResponse(String trcd, String value) {
		TreeNode r = row(trcd);
		r.set("rsp", now());
		r.set("value", value);
	}

	// The key carried the command out.
	public static void addResponse(String trcd) {
		// Only the row update holds the lock; sync sends a request and runs outside it.
		synchronized (ActionBleSync.class) {
			row(trcd).set("rsp", now());
		}
		sync(trcd);
	}

	// The car's status shows the command took effect.
	public static synchronized void addStatus(String trcd) {
		row(trcd).set("st", now());
	}

	static void sync(String trcd) {
		// Without a session key or a current device there is no one to report to.
		if (UtilsField.ssk().isEmpty() || UtilsField.tid().isEmpty())
			return;
		TreeNode body = new TreeNode();
		body.set("src", "ble");
		body.set("tid", UtilsField.tid());
		Command.sendTcp(trcd, null, body, 0, -1);
	}
}
