package com.mivenex.Cmd;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * Sending over the phone's own Bluetooth: the request goes to the car key when the adapter is on
 * and the key is connected and logged in; else req._h gets arg1 1 with error code EC0175 and a
 * connection to the key is started.
 * As a chain step ("bleconn", after a Bluetooth setting switch): connects to the key in Bluetooth
 * mode, else drops the link; starts or stops the shake sensor; redraws the screen's widgets with
 * the settings.
 */
public class ConnBluetooth implements IAction {
	public static void checkEnv(CmdRequest req) {
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		// Sent only with the adapter on and BLESend valid.
		if (ad != null && ad.isEnabled() && BLESend.isValid()) {
			BLESend.sendCmd(req);
			return;
		}
		// The request is not held for the connection: it fails with EC0175 even while one starts.
		if (ad != null && ad.isEnabled())
			BluetoothControl.checkAutoConnect();
		if (req._h != null)
			req._h.sendMessage(Message.obtain(req._h, 0, 1, 0, "EC0175"));
	}

	@Override
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		if (UtilsField.bleMode())
			BluetoothControl.checkAutoConnect();
		else
			BluetoothControl.disconnect();
		BluetoothControl.checkShake();
		// Redraws from the settings so the switches show the new Bluetooth state.
		ViewHelper.updateField(vid, UtilsField.config());
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {
	}

	@Override
	public String type() {
		return "bleconn";
	}
}
