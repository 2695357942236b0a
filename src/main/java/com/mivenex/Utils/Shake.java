/*
 * Turns accelerometer shakes into unlock or lock actions for a connected Bluetooth device. A
 * receiver registered in initScreen starts detection on screen-on and stops it on screen-off.
 * ShakeUtils calls hearShake for each shake, and hearShake groups close shakes and fires sendShake
 * when a group is complete. postCheck reads the same static counter after 900 ms.
 */
package com.mivenex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.mivenex.Data.DataHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;

import org.altbeacon.beacon.logging.LogManager;

public class Shake implements ShakeUtils.Listener {
	static Shake gsShake;
	Context context;
	private ShakeUtils mShakeUtils;
	public boolean screenOn = false;

	public void initScreen(Context context) {
		this.context = context;
		gsShake = this;

		IntentFilter mScreenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mScreenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
		context.registerReceiver(mScreenReceiver, mScreenOnFilter);
		IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		mScreenOnFilter.addAction("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
		context.registerReceiver(mScreenReceiver, mScreenOffFilter);
		IntentFilter mRegisteredOnlyFilter = new IntentFilter("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY");
		context.registerReceiver(mScreenReceiver, mRegisteredOnlyFilter);
	}

	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				screenOn = true;
				initShake();
				LogManager.e("ShakeUtils service", "SCREEN_ON");
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				screenOn = false;
				releaseShake();
				LogManager.e("ShakeUtils service", "SCREEN_OFF");
				UtilsField.setLogin(0);
			} else if (action.equals("android.intent.action.FLAG_RECEIVER_REGISTERED_ONLY")) {
				LogManager.e("ShakeUtils service", "FLAG_RECEIVER_REGISTERED_ONLY");
			}
		}
	};

	private synchronized void initShake() {
		// All three conditions must hold, and when one fails a running detector is left running.
		if (BluetoothControl.isConnected() && screenOn && UtilsField.btShake()) {
			if (mShakeUtils == null) {
				SensorManager mSensorManager = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
				mShakeUtils = new ShakeUtils(this);
				initShakeParm();
				// A failed start drops the detector so a later call can retry.
				if(!mShakeUtils.start(mSensorManager)) mShakeUtils = null;
				LogManager.e("ShakeUtils", "start" + mShakeUtils);
			}else {
				LogManager.e("ShakeUtils", "Running" + mShakeUtils);
			}
		} else {
			LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake());
		}
	}

	/**
	 * Same as initShake, but reads screen state from MyApplication instead of the screenOn flag.
	 */
	public synchronized void checkShake() {
		// Relies on MyApplication's screen state, so it does not need the receiver to have seen a
		// screen event.
		boolean on = isScreenOn();
		if (BluetoothControl.isConnected() && on && UtilsField.btShake()) {
			if (mShakeUtils == null) {
				SensorManager mSensorManager = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
				mShakeUtils = new ShakeUtils(this);
				initShakeParm();
				if(!mShakeUtils.start(mSensorManager)) mShakeUtils = null;
				LogManager.e("ShakeUtils", "start" + mShakeUtils);
			}else {
				LogManager.e("ShakeUtils", "Running" + mShakeUtils);
			}
		} else {
			LogManager.e("ShakeUtils", BluetoothControl.isConnected() + "skip" + UtilsField.btShake() + " on" + on);
		}
	}

	public void initShakeParm() {
		if (mShakeUtils == null) return;
		TreeNode runcfg = UtilsApp.gsRuntime();
		// config.btpkerate is read as a percentage, and factors below 0.3 revert to 1. For
		// example, 50 gives a sensitivity of 6.5 and 20 gives 13.
		if (runcfg.getInt("config.bleshakerate") > 0) {
			float fv = runcfg.getFloat("config.btpkerate") / 100;
			if (fv < 0.3) fv = 1;
			mShakeUtils.setSensitivity(13 * fv);
		}
	}

	public synchronized void checkScreen() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		try {
			screenOn = pm.isScreenOn();
		} catch (Exception e) {}
	}

	public static boolean isScreenOn() {
		return MyApplication.isScreenOn();
	}

	public synchronized void releaseShake() {
		if(mShakeUtils != null) {
			mShakeUtils.stop();
			mShakeUtils = null;
			LogManager.e("ShakeUtils", "stope");
		}else {
			LogManager.e("ShakeUtils", "stoped");
		}
	}

	Handler _hp2 = null;
	Runnable _hpr = null;

	public void postCheck() {
		synchronized (this) {
			// Only one check can be pending. The runnable clears the handle, so the next call
			// opens a new window.
			if(_hp2 == null) {
				_hp2 = new Handler(Looper.getMainLooper());
				_hpr = new Runnable() {
					@Override
					public void run() {
						// Exactly three counted shakes unlock and four or more lock. One or two
						// leave the count as it is.
						if(_scount == 3) { _scount = 0; sendShakeUnlock(); }
						else if (_scount >= 4){  _scount = 0; sendShakeLock(); }
						_hp2 = null; _hpr = null;
					}
				};
				_hp2.postDelayed(_hpr,900);
			}
		}
	}

	private static long _lslock = 0, _lsshake = 0;
	private static int _scount = 0;
	@Override
	public void hearShake() {
		synchronized (this) {
			long ctime = System.currentTimeMillis();
			// A positive shakecount sets the group size; otherwise the group size is two.
			int shakecount = UtilsApp.gsAppCfg().getInt("application.config.shakecount");
			Log.e("lzhShakeUtils service", "摇一摇");
			// A new group starts only when the last shake was over 1200 ms ago and the last
			// trigger over 3000 ms ago. Later shakes count only within 1000 ms of the previous
			// one, and gaps of 1000–1200 ms are ignored.
			if ((ctime - _lsshake) > 1200 && (ctime - _lslock) > 3000) { _lsshake = ctime; _scount = 1; }
			else if (_scount > 0 && (ctime - _lsshake) < 1000) {
				_lsshake = ctime;
				_scount++;
				if (shakecount > 0) {
					// Backdating _lslock by 1500 ms leaves a 1500 ms lockout. With a group size of
					// two, shakes at 0 and 600 trigger; a shake at 1900 is ignored and one at 2200
					// starts a new group.
					if (_scount == shakecount) { sendShake(); _scount = 0; _lslock = ctime - 1500; }
				} else {
					if (_scount == 2) { sendShake(); _scount = 0; _lslock = ctime - 1500; }
				}
			}
		}
	}

	public void sendShakeLock() {
		// Lock requires runtime config.shakelock set to "1". Unlock uses a stored setting that
		// defaults to "1".
		if (UtilsApp.gsRuntime().get("config.shakelock").equals("1")) {
			BluetoothLeService.checkReceiver();
			Intent intent  = new Intent(BluetoothLeService.ACTION_SHAKE_LOCK);
			context.sendBroadcast(intent);
			MediaUtil.onMP("shake", this.context, 1);
		}
	}
	public void sendShakeUnlock() {
		if (DataHelper.getcfg("config.setting.shakeunlock","1").equals("1")) {
			BluetoothLeService.checkReceiver();
			Intent intent  = new Intent(BluetoothLeService.ACTION_SHAKE_UNLOCK);
			context.sendBroadcast(intent);
			MediaUtil.onMP("shake", this.context, 1);
		}
	}
	public void sendShake() {
		// The intent goes straight to BluetoothControl's receiver instead of being broadcast.
		if (UtilsField.curdev() != null && BLESend.isValid()) {
			BluetoothLeService.checkReceiver();
			Intent intent  = new Intent(BluetoothLeService.ACTION_SHAKE_UNLOCK);
			BluetoothControl.mGattUpdateReceiver.onReceive(context,intent);
		}
	}

}
