package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.TreeNode;

/**
 * One Bluetooth key protocol (a Ble<dtype> class). BluetoothControl feeds it the link state,
 * the received data (upper-case hex) and a tick every second; BLESend hands it the requests.
 */
public abstract class IBleCmd {
	/**
	 * Empty when no proximity command is waiting.
	 */
	String pkecmd = "";	// proximity command waiting for the key's ack

	/** One frame read from the key. */
	public static class BtMsg {
		public String pack, type, trsq, trcd, msg;
	}

	/** Listener of a firmware update. */
	public interface OnBleMsg {
	}

	public abstract void sendCmd(CmdRequest req);

	public abstract String getCmd(String trcd, TreeNode keys);

	public abstract boolean getResponse(BtMsg msg);

	// One tick: re-authentication, RSSI reads, request timeouts.
	public abstract void checkThread();

	public abstract void sendValid();

	/**
	 * Called with true once the data notifications are on, and with false only when a connected
	 * link goes down.
	 */
	public abstract void setConnect(boolean connect);

	/**
	 * Gets one notification's data as upper-case hex, on the main looper.
	 */
	public abstract boolean onRecvice(String hex);

	public abstract void clear();

	public abstract String getValid();

	public abstract boolean isValid();

	public abstract int bleLock();

	public abstract int bleUnLock();

	public abstract int bleShake();

	public abstract void sendFirm(String prm);

	public abstract void sendFirmInfo(String prm);

	public abstract void sendFirmCheck(String prm);

	public abstract void sendFirmUpdate(String prm);

	public abstract void initFrimUpdate(OnBleMsg listener, int mode);

	public void setScreen(boolean on) {
	}

	public void sendShake() {
	}

	/**
	 * The defaults do nothing and return 0, for protocols without proximity or shake commands.
	 */
	public int sendBleUnlock() {
		return 0;
	}

	public int sendBleLock() {
		return 0;
	}

	public int sendBleLockSet() {
		return 0;
	}
}
