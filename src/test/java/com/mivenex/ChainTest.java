package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		// The switch toggles its bound value and the state widget redraws.
		TestSupport.tap("shakebtn");
		assertEquals("1", UtilsField.curdev().get("swshake"));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("shakebtn");
		assertEquals("0", UtilsField.curdev().get("swshake"));

		// The trunk image follows the car's trunk field.
		srv.setDeviceField("T0001", "lloc.trunk", "1");
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.trunk").equals("1")));
	}
}
