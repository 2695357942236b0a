package com.mivenex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.TestSupport;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import carserver.CarServer;

/** The panel's commands over the Bluetooth key, shake to unlock, from the settings' switches. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {
	CarServer srv;
	/**
	 * Built for each test with device T0001's btmac and the PIN "123456".
	 */
	CarKeyStandIn key;

	@Before
	public void setUp() throws Exception {
		srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		key = new CarKeyStandIn(srv.device("T0001").info.get("btmac"), "123456");
		// Every test begins on the settings screen.
		TestSupport.tap("set");
	}

	@After
	public void tearDown() {
		// Idling lets the callbacks posted by the disconnect run before the server stops.
		BluetoothControl.disconnect();
		TestSupport.idle();
		TestSupport.stopServer();
	}

	static boolean lloc(String key, String value) {
		return UtilsField.curdev().get("lloc." + key).equals(value);
	}

	static long[] vibration() {
		// The pattern stays null until something vibrates. The panel tests wait for it to be
		// non-null.
		return shadowOf((Vibrator) MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	@Test
	public void panelCommandsGoToTheKeyInBluetoothMode() throws Exception {
		TestSupport.tap("blemode");
		assertEquals("1", UtilsField.config().get("blemode"));
		// The link counts only when the protocol is valid and the car reports btol "1".
		assertTrue(TestSupport.waitFor(() -> BLESend.isValid() && UtilsField.curdev().get("btol").equals("1")));
		ControllerHelper.popControler(true); // the title bar's back ("back" finishes nothing in Bluetooth mode)
		TestSupport.idle();

		// The key's answer ends the command step: the chain goes on to its vibrate step.
		TestSupport.tap("lock");
		assertTrue(TestSupport.waitFor(() -> key.locked && lloc("lockst", "1")));
		assertTrue(TestSupport.waitFor(() -> vibration() != null));
		TestSupport.tap("unlock");
		assertTrue(TestSupport.waitFor(() -> !key.locked && lloc("lockst", "0")));
		// No alert appeared and neither command reached the server, so both went over the key.
		assertEquals("", TestSupport.alertText());
		assertNull(srv.lastRequest("303110"));
		assertNull(srv.lastRequest("303115"));

		// A change the key reports reaches the car's fields.
		key.trunkOpen = true;
		key.volt = 11;
		key.pushStatus();
		assertTrue(TestSupport.waitFor(() -> lloc("trunk", "1") && lloc("volt", "11")));

		// Bluetooth mode off drops the link.
		Thread.sleep(1000); // the button drops taps within 900 ms of its last one
		TestSupport.tap("set");
		TestSupport.tap("blemode");
		assertEquals("0", UtilsField.config().get("blemode"));
		assertTrue(TestSupport.waitFor(() -> !BluetoothControl.isConnected() && !key.isConnected()));
	}

	@Test
	public void shakeWhileConnectedUnlocks() throws Exception {
		SensorManager sm = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, shake mode would have no sensor to listen to.
		shadowOf(sm).addSensor(acc);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every sound gets a 60 s duration, so the shake sound can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// The key starts locked, so the unlock after the shakes can be seen.
		key.locked = true;

		TestSupport.tap("btshake");
		assertEquals("1", UtilsField.config().get("btshake"));
		TestSupport.tap("blemode");
		assertTrue(TestSupport.waitFor(() -> BLESend.isValid() && lloc("lockst", "1")));
		// Shake mode with a live link registers exactly one listener.
		assertEquals(1, shadowOf(sm).getListeners().size());

		// Two shakes within a second.
		for (int i = 0; i < 2; i++) {
			// Pauses of 400 ms keep both shakes inside one second. Each reading of 30 on x is far
			// above gravity.
			Thread.sleep(400);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(new float[]{30, 0, 9.8f}).build());
		}
		assertTrue(TestSupport.waitFor(() -> !key.locked && lloc("lockst", "0")));
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(MyApplication.getInstance(),
				Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName() + "/" + R.raw.shake)),
				players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// A pattern of {0, 100} means no delay, then 100 ms of vibration.
		assertArrayEquals(new long[]{0, 100}, vibration());

		// Shake off: the sensor stops.
		TestSupport.tap("btshake");
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
