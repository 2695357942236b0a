package com.mivenex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a TQ07 car key (device type "TQ07"), reached through Robolectric's Bluetooth
 * shadows. It offers the key's UART service (FFE0, data characteristic FFE1 with notifications)
 * on the device with the given address, reads the frames the app writes, "(cmd,seq,data)" in
 * ASCII, and answers them from its own state:
 * - (1,seq,PIN) login: (1,seq,1) when PIN is the key's PIN, else (1,seq,0); after a login the
 *   key sends its status. After maxFailures failed logins in a row the key stops answering
 *   logins until the link drops (the app retries a failed login at once, without end).
 * - (2,seq,PIN) new PIN, once logged in: (2,seq,1).
 * - (3,seq,N) control, once logged in: 5 lock, 4 unlock, 1 start, 2 stop, others (find, trunk)
 *   only acked; answer (3,seq,N), then the status.
 * - Status: (9,seq,b0 b1 volt sign temp) with b0 bits 01 acc on, 02/04/08/10 doors lf/lb/rf/rb
 *   closed, 20 unlocked, 40 trunk closed.
 * Frames from a key not logged in, and unknown commands, get no answer.
 */
public class CarKeyStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String mac;
	public final BluetoothDevice device;
	public String pin;
	public boolean locked, acc, trunkOpen;
	public int volt = 12, temp = 21;
	public boolean connectOnRequest = true;	// answer a connectGatt by connecting
	public int maxFailures = 3;
	public final List<String> received = new ArrayList<>();	// frames the app wrote, as text

	BluetoothGatt gatt;
	BluetoothGattCallback app;
	BluetoothGattCharacteristic data;
	boolean notifying, loggedIn;
	int seq, failures;
	final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	// A key with this address and PIN ("123456" is the factory PIN); turns the adapter on.
	public CarKeyStandIn(String mac, String pin) {
		// getRemoteDevice rejects an address with lower-case hex digits, and the same upper-case
		// form is passed to notifyConnection and notifyDisconnection.
		this.mac = mac.toUpperCase();
		this.pin = pin;
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ad).setEnabled(true);
		device = ad.getRemoteDevice(this.mac);
		// From here on every connectGatt on this device ends in onNewGattConnection.
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	@Override
	public void onNewGattConnection(BluetoothGatt g) {
		ShadowBluetoothGatt sg = shadowOf(g);
		gatt = g;
		app = sg.getGattCallback();
		notifying = loggedIn = false;
		failures = 0;
		buf.reset();
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		data.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(data);
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(data);
		// The app's callback must be read before it is replaced, or Link would forward to itself.
		sg.setGattCallback(new Link());
		// With connectOnRequest false the gatt is kept but never reports a connection, as for a
		// key out of reach.
		if (connectOnRequest)
			sg.notifyConnection(mac);
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	// The key goes out of range.
	public void dropLink() {
		if (gatt != null)
			shadowOf(gatt).notifyDisconnection(mac);
	}

	// The car changed by other means (a hand key): the key reports it.
	public void pushStatus() {
		if (loggedIn)
			send("9", String.format("%03d", ++seq), status());
	}

	// Sits between the shadow and the app's callback, to read what the app writes.
	class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (d.getUuid().equals(CCCD))
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			// The value is cloned before the app's callback runs, which may set the characteristic
			// again. A null value counts as an empty write.
			byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
			if (ch.getUuid().equals(DATA))
				take(v);
			app.onCharacteristicWrite(g, ch, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	}

	// Bytes written by the app; a frame ends with ')'.
	void take(byte[] v) {
		// A frame may be split across writes because buf keeps the partial bytes between calls.
		// "(1,00" then "1,123456)" yield one frame. A '(' restarts the frame, and text closed by
		// ')' without a leading '(' is dropped.
		for (byte b : v) {
			if (b == '(')
				buf.reset();
			buf.write(b);
			if (b == ')') {
				String f = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
				buf.reset();
				if (f.startsWith("("))
					frame(f);
			}
		}
	}

	void frame(String f) {
		// Every complete frame is recorded, including the ones that get no answer.
		received.add(f);
		// The limit of 3 keeps commas in the argument: "(1,001,12,34)" gives PIN "12,34".
		// "(1,001)" has two parts and is ignored.
		String[] p = f.substring(1, f.length() - 1).split(",", 3);
		if (p.length < 3)
			return;
		String cmd = p[0], fseq = p[1], arg = p[2];
		if (cmd.equals("1")) {
			// With maxFailures 3, the fourth login after three wrong ones gets no answer, even
			// with the right PIN.
			if (failures >= maxFailures)
				return;
			// A wrong PIN also logs out a key that was logged in.
			loggedIn = arg.equals(pin);
			failures = loggedIn ? 0 : failures + 1;
			send("1", fseq, loggedIn ? "1" : "0");
			// After a failed login this sends nothing, since loggedIn is false.
			pushStatus();
		} else if (cmd.equals("2") && loggedIn) {
			pin = arg;
			send("2", fseq, "1");
		} else if (cmd.equals("3") && loggedIn) {
			if (arg.equals("5"))
				locked = true;
			else if (arg.equals("4"))
				locked = false;
			else if (arg.equals("1"))
				acc = true;
			else if (arg.equals("2"))
				acc = false;
			send("3", fseq, arg);
			pushStatus();
		}
	}

	String status() {
		// Door bits are always set, so the doors always read closed. Locked, acc off, trunk closed
		// gives 0x5E; unlocked, acc on, trunk closed gives 0x7F.
		int b0 = (acc ? 0x01 : 0) | 0x02 | 0x04 | 0x08 | 0x10 | (locked ? 0 : 0x20) | (trunkOpen ? 0 : 0x40);
		// Each char becomes one byte under ISO-8859-1 only up to 0xFF. volt 12 is byte 0x0C; temp
		// -5 is 0x80 then 0x05.
		char[] c = {(char) b0, 0, (char) volt, (char) (temp < 0 ? 0x80 : 0), (char) Math.abs(temp)};
		return new String(c);
	}

	// A notification "(cmd,seq,data)".
	void send(String cmd, String fseq, String body) {
		// Frames sent before the app enables notifications are lost, not queued.
		if (!notifying || app == null)
			return;
		byte[] v = ("(" + cmd + "," + fseq + "," + body + ")").getBytes(StandardCharsets.ISO_8859_1);
		data.setValue(v);
		app.onCharacteristicChanged(gatt, data, v);
	}
}
