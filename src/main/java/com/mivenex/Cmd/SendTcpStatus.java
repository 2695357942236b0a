package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * The pushed status channel: kept open to the car server's status port while logged in; statuses
 * read from the Bluetooth key are applied the same way.
 */
public class SendTcpStatus {
	static final ConnTcpStatus _conn = new ConnTcpStatus();

	public static boolean isConnect() {
		return _conn.checkConnect();
	}

	// Opens (or reopens) the channel for the logged-in user when it is down.
	public static void checkConnect(long now) {
		// Does nothing when logged out or while the channel is up, so it can be called freely.
		if (UtilsField.login() <= 0 || UtilsField.uid().isEmpty() || _conn.checkConnect())
			return;
		TreeNode sub = new TreeNode();
		sub.set("uid", UtilsField.uid());
		sub.set("ssk", UtilsField.ssk());
		sub.set("tid", UtilsField.tid());
		CmdRequest req = Command.request("24", null, 0, 0, Server.getPortStatus());
		// The status port gets only uid, ssk and tid, not the sys_head envelope request() built.
		req._req = sub.toJson();
		_conn.putRequest(req);
	}

	public static void onStatusBt(TreeNode lloc) {
		TreeNode dev = UtilsField.curdev();
		if (dev == null)
			return;
		// Merged into the current device's lloc, then every registered screen redraws.
		dev.node("lloc").copy(lloc);
		UtilsField.sendUpdate(0, null);
	}
}
