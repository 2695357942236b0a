package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/** A way to send a transaction (server, Bluetooth key, classic Bluetooth). */
public interface ICommand {
	/**
	 * mode and slot have the same meaning as in Command.sendTcp.
	 */
	int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot);

	void setDelegate(IAction.Delegate call);

	void onRequestCompleted(int ret, String out);

	String type();
}
