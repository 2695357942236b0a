package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * The GATT link to the car key of the current device. The key's UART service (FFE0) has a data
 * characteristic (FFE1: protocol frames, written and notified) and on some modules a control
 * characteristic (FFE2) for the module's own commands. Frames go out in 20-byte writes, one at a
 * time. The protocol (BLESend.cmd()) sees the link state, the received data as upper-case hex and
 * a tick every second, all on the main looper.
 */
public class BluetoothControl {
	static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_CTRL = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Each write carries at most 20 bytes: a 45-byte frame goes out as 20, 20 and 5.
	 */
	static final int MTU = 20;
	static final long TICK = 1000, SCAN_TIME = 10000;

	public static long tmsend;	// last write
	static BluetoothGatt _gatt;
	static BluetoothGattCharacteristic _data, _ctrl;
	static String _mac = "";
	/**
	 * CONNECTING from connect() until ready(); CONNECTED only once the data notifications are on.
	 */
	static int _state = BluetoothProfile.STATE_DISCONNECTED;
	static boolean _scanning, _busy;
	static long _tbusy;
	/**
	 * Pieces as {characteristic, bytes}. They are guarded by the class lock, because
	 * onCharacteristicWrite takes them on the GATT callback thread.
	 */
	static final LinkedList<Object[]> _queue = new LinkedList<>();
	static final Handler _h = new Handler(Looper.getMainLooper());
	static Shake _shake;

	// Shake lock / unlock, sent by Shake: the command goes to the key, the phone plays the shake
	// sound and vibrates.
	public static BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_SHAKE_LOCK.equals(action))
				BLESend.Lock();
			else if (BluetoothLeService.ACTION_SHAKE_UNLOCK.equals(action))
				BLESend.Unlock();
			else
				return;
			// Only a shake action gets here; any other action has already returned.
			MediaUtil.onMP("shake", context, 1);
			MediaUtil.onVibrate();
		}
	};

	// The shake sensor runs while the key is connected and shake is on (config "btshake").
	public static void checkShake() {
		if (_shake == null) {
			_shake = new Shake();
			_shake.initScreen(MyApplication.getInstance());
		}
		if (isConnected() && UtilsField.btShake())
			_shake.checkShake();
		else
			_shake.releaseShake();
	}

	public static boolean isConnected() {
		return _state == BluetoothProfile.STATE_CONNECTED;
	}

	// BluetoothProfile state; connected (2) once the key's service is set up.
	public static int connState() {
		return _state;
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	// The key's address: the device's "btmac", else the one found by a scan for it.
	static String mac(TreeNode dev) {
		if (dev == null)
			return "";
		String m = dev.get("btmac");
		// A scanned address is used only when the scanned name is this device's tid.
		if (m.isEmpty() && UtilsBt.getBTName().equals(dev.get("tid")))
			m = UtilsBt.getBTMac();
		return m.toUpperCase();
	}

	// Connects to the current device's key when not connected yet.
	public static void checkAutoConnect() {
		// A link to a different key's address also counts as not connected.
		if (UtilsField.curdev() != null && !(isConnected() && _mac.equals(mac(UtilsField.curdev()))))
			UtilsApp.gsBtCtrl().restartScan();
	}

	// Connects by address, or scans for a key advertising the device's tid as its name.
	public void restartScan() {
		stopScan();
		BluetoothAdapter ad = adapter();
		TreeNode dev = UtilsField.curdev();
		if (ad == null || !ad.isEnabled() || dev == null)
			return;
		String m = mac(dev);
		if (_state != BluetoothProfile.STATE_DISCONNECTED) {
			// Already connecting or connected to this key: keep it. For another address the old
			// link is dropped first.
			if (m.equals(_mac))
				return;
			disconnect();
		}
		try {
			if (!m.isEmpty())
				connect(ad.getRemoteDevice(m));
			else {
				// When the scan does not start, _scanning stays false and any results are ignored.
				// The scan stops itself after SCAN_TIME (10 s).
				_scanning = ad.startLeScan(_scan);
				_h.postDelayed(_stopScan, SCAN_TIME);
			}
		} catch (RuntimeException e) {
			Log.e("BluetoothControl", "connect: " + e);
		}
	}

	static final BluetoothAdapter.LeScanCallback _scan = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] record) {
			String n;
			try {
				// getName can throw when Bluetooth permission is missing. That result is skipped.
				n = device.getName();
			} catch (RuntimeException e) {
				return;
			}
			final String name = n;
			// Handled on the main looper with the rest of the link state. The _scanning check
			// drops results that arrive after the scan stopped.
			_h.post(() -> {
				if (!_scanning || name == null || !name.equals(UtilsField.tid()))
					return;
				stopScan();
				BLESend.scanRecord = record;
				UtilsBt.setBTName(name);
				UtilsBt.setBTMac(device.getAddress());
				UtilsApp.gsIbeacon().onRssi(rssi);
				connect(device);
			});
		}
	};

	static final Runnable _stopScan = BluetoothControl::stopScan;

	static void stopScan() {
		// The pending timeout is removed even when no scan runs, so a stale one cannot stop a
		// later scan.
		_h.removeCallbacks(_stopScan);
		if (!_scanning)
			return;
		_scanning = false;
		try {
			adapter().stopLeScan(_scan);
		} catch (RuntimeException e) {
		}
	}

	static void connect(BluetoothDevice device) {
		Context ctx = MyApplication.getInstance();
		// From API 23 the LE transport is asked for explicitly, so a dual-mode module is not
		// reached over classic Bluetooth.
		BluetoothGatt g = Build.VERSION.SDK_INT >= 23 ? device.connectGatt(ctx, false, _cb, BluetoothDevice.TRANSPORT_LE)
				: device.connectGatt(ctx, false, _cb);
		if (g == null)
			return;
		_gatt = g;
		_mac = device.getAddress();
		_state = BluetoothProfile.STATE_CONNECTING;
	}

	public static void disconnect() {
		stopScan();
		BluetoothGatt g = _gatt;
		_gatt = null;	// its callbacks are stale from here
		if (g != null) {
			try {
				g.disconnect();
				g.close();
			} catch (RuntimeException e) {
			}
		}
		// linkDown tells the protocol of the loss only if the link had been connected.
		linkDown();
	}

	static void linkDown() {
		// Only a disconnect reported by the stack gets here with a gatt still set; disconnect()
		// has already closed and cleared its own.
		if (_gatt != null)
			_gatt.close();
		_gatt = null;
		_data = _ctrl = null;
		// The same lock that write() and next() hold, so no piece is written after the queue is
		// cleared.
		synchronized (BluetoothControl.class) {
			_queue.clear();
			_busy = false;
		}
		_h.removeCallbacks(_tick);
		boolean was = isConnected();
		_state = BluetoothProfile.STATE_DISCONNECTED;
		if (was)
			BLESend.cmd().setConnect(false);
		UtilsField.setBtOnline(UtilsField.tid(), false);
		if (_shake != null)
			_shake.releaseShake();
	}

	// Services found: turn on the data notifications, then the link is ready.
	static void setup(BluetoothGatt gatt) {
		BluetoothGattService s = gatt.getService(UUID_SERVICE);
		_data = s == null ? null : s.getCharacteristic(UUID_DATA);
		_ctrl = s == null ? null : s.getCharacteristic(UUID_CTRL);
		// Without FFE1 no frame can be sent or received, so the link is dropped.
		if (_data == null) {
			Log.e("BluetoothControl", "no key service on " + _mac);
			disconnect();
			return;
		}
		gatt.setCharacteristicNotification(_data, true);
		BluetoothGattDescriptor d = _data.getDescriptor(UUID_CCCD);
		// With no CCCD, or a descriptor write that did not start, no onDescriptorWrite will come,
		// so the link is made ready now.
		if (d == null || !writeDescriptor(gatt, d))
			ready();
	}

	@SuppressWarnings("deprecation")
	static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor d) {
		byte[] v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		// From API 33 the value is passed with the write, and the result is a status code rather
		// than a boolean.
		if (Build.VERSION.SDK_INT >= 33)
			return gatt.writeDescriptor(d, v) == BluetoothStatusCodes.SUCCESS;
		d.setValue(v);
		return gatt.writeDescriptor(d);
	}

	static void ready() {
		// Runs once per connection: a second descriptor callback finds the state already
		// CONNECTED.
		if (_state != BluetoothProfile.STATE_CONNECTING)
			return;
		_state = BluetoothProfile.STATE_CONNECTED;
		// The tick is removed before it is posted, so only one tick chain runs.
		_h.removeCallbacks(_tick);
		_h.postDelayed(_tick, TICK);
		BLESend.cmd().setConnect(true);
		UtilsField.updateBtSt();
		checkShake();
	}

	static final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			if (!isConnected())
				return;
			BLESend.cmd().checkThread();
			// checkThread may drop the link, so the next tick is posted only if still connected.
			if (isConnected())
				_h.postDelayed(this, TICK);
		}
	};

	static void received(final BluetoothGatt gatt, byte[] value) {
		if (value == null || value.length == 0)
			return;
		// The hex is made on the callback thread, before posting, so a later notification cannot
		// change the data handled here.
		final String hex = Hex.bytesToHex(value);
		_h.post(() -> {
			// Data from a gatt already replaced, or arriving after the link went down, is dropped.
			if (gatt != _gatt || !isConnected())
				return;
			try {
				BLESend.cmd().onRecvice(hex);
			} catch (RuntimeException e) {
				Log.e("BluetoothControl", "dropped " + hex + ": " + e);	// a frame the protocol cannot read
			}
		});
	}

	static final BluetoothGattCallback _cb = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			_h.post(() -> {
				// Callbacks of a gatt that disconnect() has let go are ignored.
				if (gatt != _gatt)
					return;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Services are discovered only on the first connect of this gatt. If discovery
					// does not start, the link is dropped.
					if (_state == BluetoothProfile.STATE_CONNECTING && !gatt.discoverServices())
						disconnect();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
					linkDown();
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			_h.post(() -> {
				if (gatt == _gatt && _state == BluetoothProfile.STATE_CONNECTING)
					setup(gatt);
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			_h.post(() -> {
				if (gatt == _gatt)
					ready();
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			synchronized (BluetoothControl.class) {
				// Any write result, success or failure, frees the link for the next queued piece.
				_busy = false;
				next();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
			received(gatt, value);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// Below API 33 the value is read from the characteristic; API 33 and up call the
			// overload that passes it.
			received(gatt, ch.getValue());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				UtilsApp.gsIbeacon().onRssi(rssi);
		}
	};

	// Protocol frames (hex text or bytes) to the data characteristic.
	public static void sendCfg(String hex) {
		if (hex != null && !hex.isEmpty())
			sendCfg(Hex.hexStringToBytes(hex));
	}

	public static void sendCfg(byte[] data) {
		write(_data, data);
	}

	// Commands to the BLE module itself; modules with one characteristic take them on it.
	public static void sendCtrl(String hex) {
		if (hex != null && !hex.isEmpty())
			write(_ctrl != null ? _ctrl : _data, Hex.hexStringToBytes(hex));
	}

	static synchronized void write(BluetoothGattCharacteristic ch, byte[] data) {
		if (ch == null || data == null || data.length == 0 || !isConnected())
			return;
		tmsend = System.currentTimeMillis();
		// Pieces are queued in order: for 45 bytes, bytes 0-19, 20-39 and 40-44.
		for (int i = 0; i < data.length; i += MTU)
			_queue.add(new Object[]{ch, Arrays.copyOfRange(data, i, Math.min(data.length, i + MTU))});
		if (_busy && tmsend - _tbusy > 1000)
			_busy = false;	// the answer to the last write got lost
		if (!_busy)
			next();
	}

	// Writes the next queued piece; its onCharacteristicWrite writes the one after.
	static synchronized void next() {
		BluetoothGatt g = _gatt;
		// A piece whose write does not start is dropped and the next one is tried. _busy ends
		// false when every try failed.
		while (g != null && !_queue.isEmpty()) {
			Object[] w = _queue.poll();
			_busy = true;
			_tbusy = System.currentTimeMillis();
			if (writeNow(g, (BluetoothGattCharacteristic) w[0], (byte[]) w[1]))
				return;
			_busy = false;
		}
	}

	@SuppressWarnings("deprecation")
	static boolean writeNow(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] b) {
		// Characteristics with the WRITE property get writes with response; others are written
		// without response.
		int type = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
				? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		try {
			if (Build.VERSION.SDK_INT >= 33)
				return g.writeCharacteristic(ch, b, type) == BluetoothStatusCodes.SUCCESS;
			ch.setWriteType(type);
			ch.setValue(b);
			return g.writeCharacteristic(ch);
		} catch (RuntimeException e) {
			Log.e("BluetoothControl", "write: " + e);
			return false;
		}
	}

	public static void onReadRemoteRssi() {
		BluetoothGatt g = _gatt;
		if (g == null || !isConnected())
			return;
		try {
			g.readRemoteRssi();
		} catch (RuntimeException e) {
		}
	}

	// The key of device tid is bonded (paired) with the phone.
	public boolean isBound(String tid) {
		String m = mac(UtilsField.getDevice(tid));
		try {
			// getBondedDevices can throw without Bluetooth permission, which counts as not bonded.
			Set<BluetoothDevice> set = adapter().getBondedDevices();
			if (set != null)
				for (BluetoothDevice d : set)
					if (d.getAddress().equalsIgnoreCase(m))
						return true;
		} catch (RuntimeException e) {
		}
		return false;
	}

	// Starts pairing with the key; throws when there is no key address or no permission.
	public void createBond() {
		// The connected key's address comes first; the current device's address is used only when
		// there is none.
		String m = _mac.isEmpty() ? mac(UtilsField.curdev()) : _mac;
		adapter().getRemoteDevice(m).createBond();
	}
}
