package com.mivenex.ble;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mivenex.Utils.MyApplication;

/** The shake lock / unlock broadcasts and the receiver that sends them to the key. */
public class BluetoothLeService {
	public static final String ACTION_SHAKE_LOCK = "com.mivenex.ble.ACTION_SHAKE_LOCK";
	public static final String ACTION_SHAKE_UNLOCK = "com.mivenex.ble.ACTION_SHAKE_UNLOCK";
	static boolean _registered;

	// Registers BluetoothControl.mGattUpdateReceiver on the application, once.
	public static synchronized void checkReceiver() {
		// Registered once per process, on the application context, so it outlives any screen.
		if (_registered)
			return;
		IntentFilter filter = new IntentFilter(ACTION_SHAKE_LOCK);
		filter.addAction(ACTION_SHAKE_UNLOCK);
		Context ctx = MyApplication.getInstance();
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it.
		if (Build.VERSION.SDK_INT >= 33)
			ctx.registerReceiver(BluetoothControl.mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(BluetoothControl.mGattUpdateReceiver, filter);
		_registered = true;
	}
}
