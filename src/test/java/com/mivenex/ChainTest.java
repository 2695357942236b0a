package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import carserver.CarServer;

/** J3 action chains behind the panel's widgets (confirm, switch) and J2 widgets following fields. */
@RunWith(RobolectricTestRunner.class)
public class ChainTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void confirmSwitchAndRedraw() throws Exception {
		CarServer srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));

		// A cancelled confirm sends nothing; a confirmed one runs its button0 chain.
		TestSupport.tap("panic");
		assertEquals("Sound the car's alarm?", TestSupport.alertText());
		TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(srv.lastRequest("303101"));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("panic");
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("303101") != null));

		// The shake switch toggles its setting.
		TestSupport.tap("shakebtn");
		assertEquals("1", UtilsField.config().get("btshake"));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("shakebtn");
		assertEquals("0", UtilsField.config().get("btshake"));

		// The trunk image follows the car's trunk field.
		srv.setDeviceField("T0001", "lloc.trunk", "1");
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.trunk").equals("1")));
	}

	@Test
	public void settingsSoundPasswordChangeAndSavedFlag() throws Exception {
		CarServer srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("login");
		TestSupport.input("demo", true);
		TestSupport.input("123456", true);
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));

		// A changed setting waits for the poll to save it; the save's parse step clears the flag.
		UtilsVar.setAppSave("1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(TestSupport.waitFor(() -> UtilsVar.appSave().equals("0")));
		assertTrue(srv.lastRequest("100071") != null);

		TestSupport.tap("set");
		assertEquals("1", DataHelper.getcfg("config.setting.sound"));
		TestSupport.tap("sound");
		assertEquals("0", DataHelper.getcfg("config.setting.sound"));

		String[][] tries = {{"123456", "123456", "123456"}, {"123456", "abcdef1", "abcdef2"}, {"123456", "abcdef1", "abcdef1"}};
		String[] alerts = {"The new password must differ from the current one.", "The two passwords differ.", ""};
		for (int i = 0; i < tries.length; i++) {
			Thread.sleep(1000); // the button drops taps within 900 ms of the last one
			TestSupport.tap("chpwd");
			for (String t : tries[i])
				TestSupport.input(t, true);
			final String alert = alerts[i];
			assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals(alert)));
			if (!alert.isEmpty())
				TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(TestSupport.waitFor(() -> "abcdef1".equals(srv.account("demo").password)));
	}
}
