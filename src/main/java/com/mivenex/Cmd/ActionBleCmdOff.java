package com.mivenex.Cmd;

/**
 * Once the key is logged in: fetch the commands the server holds for the car (chain
 * actions.device.203181), so they can be carried out over Bluetooth.
 */
public class ActionBleCmdOff {
	/**
	 * Starts the query; the answer is handled elsewhere.
	 */
	public static void get() {
		SendAction.queryOfflineCmd(true);
	}
}
