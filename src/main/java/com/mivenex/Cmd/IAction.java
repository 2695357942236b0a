package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * One step of an action chain. execute answers its slot with CmdHelper.sendMessage, at once or
 * later; finish receives the server's reply to a request the step sent.
 */
public interface IAction {
	/**
	 * CmdHelper ignores the return value; the chain moves only through sendMessage.
	 */
	int execute(TreeNode cfg, TreeNode msg, int slot, int vid);

	void finish(TreeNode cfg, TreeNode result);

	String type();

	// Told how a chain it started runs.
	interface Delegate {
		void beginExecute(int code, TreeNode msg);

		void finishExecute(int code, TreeNode msg);

		/**
		 * Also called for a delegate step whose timeout passed, with -1 and null.
		 */
		void exceptinExecute(int code, TreeNode msg);

		void endExecute(int code, TreeNode msg);
	}
}
