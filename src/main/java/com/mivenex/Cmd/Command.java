package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * Sends a transaction: mode 1 to the Bluetooth key, mode 2 over classic Bluetooth, otherwise to
 * the car server as JSON {"sys_head":{trcd,uid,ssk,tid},"body":{fields}}, quietly while the app is in
 * the background. The answer reaches the slot through UtilsMsg. A control password the step
 * before took (ActionMngSetPaswd, gsSwap ctrl.passwd) goes with this command alone, in the body's
 * "ctrlpasswd", for the car server to check.
 */
public class Command {
	public static int sendTcp(String trcd, TreeNode cfg, TreeNode fields, int mode, int slot) {
		// Read and cleared before any branch, so the password serves one command only; modes 1 and
		// 2 use it up without sending it.
		String passwd = UtilsApp.gsSwap().get("ctrl.passwd");
		UtilsApp.gsSwap().set("ctrl.passwd", "");
		if (mode == 1)
			return new SendBLE().send(trcd, cfg, fields, mode, slot);
		if (mode == 2)
			return new SendBluebooth().send(trcd, cfg, fields, mode, slot);
		if (!passwd.isEmpty()) {
			// A copy, so the caller's fields (a chain's shared fields) never keep the password.
			TreeNode f = new TreeNode();
			if (fields != null)
				f.copy(fields);
			f.set("ctrlpasswd", passwd);
			fields = f;
		}
		CmdRequest req = request(trcd, fields, slot, mode, Server.getPortCmd());
		// In the background the request goes through the background connection.
		if (UtilsField.background())
			ConnTcpBg.putRequest(req);
		else
			ConnTcp.putRequest(req);
		return 0;
	}

	static CmdRequest request(String trcd, TreeNode fields, int slot, int mode, int port) {
		CmdRequest req = new CmdRequest();
		TreeNode msg = new TreeNode();
		msg.set("sys_head.trcd", trcd);
		msg.set("sys_head.uid", UtilsField.uid());
		msg.set("sys_head.ssk", UtilsField.ssk());
		msg.set("sys_head.tid", UtilsField.tid());
		if (fields != null)
			msg.node("body").copy(fields);
		req._req = msg.toJson();
		req._trcd = trcd;
		req._tid = UtilsField.tid();
		req._slot = slot;
		req._mode = mode;
		// The body fields as passed, including ctrlpasswd when one was added.
		req._keys = fields;
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._ip = Server.getIp();
		req._port = port;
		req._timeout = Server.getTimeout();
		return req;
	}
}
