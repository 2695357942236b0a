package com.mivenex.Cmd;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * Sending over the phone's own Bluetooth: the request goes to the car key when the adapter is on
 * and the key is connected and logged in; else req._h gets arg1 1 with error code EC0175 and a
 * connection to the key is started.
 */
public class ConnBluetooth {
	public static void checkEnv(CmdRequest req) {
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		if (ad != null && ad.isEnabled() && BLESend.isValid()) {
			BLESend.sendCmd(req);
			return;
		}
		if (ad != null && ad.isEnabled())
			BluetoothControl.checkAutoConnect2();
		if (req._h != null)
			req._h.sendMessage(Message.obtain(req._h, 0, 1, 0, "EC0175"));
	}
}
