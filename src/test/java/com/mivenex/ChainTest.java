package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import carserver.CarServer;

/** Action chains behind the panel's widgets (confirm, switch) and widgets following fields. */
@RunWith(RobolectricTestRunner.class)
public class ChainTest {
	@After
	public void tearDown() {
		// Stops any server a test started, even when the test failed.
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
		// Null means no request with that command code reached the server.
		assertNull(srv.lastRequest("303101"));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("panic");
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("303101") != null));

		// The shake switch toggles its setting.
		TestSupport.tap("shakebtn");
		// The first tap turns the setting on, so it starts off.
		assertEquals("1", UtilsField.config().get("btshake"));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("shakebtn");
		assertEquals("0", UtilsField.config().get("btshake"));

		// The trunk image follows the car's trunk field.
		srv.setDeviceField("T0001", "lloc.trunk", "1");
		// Polled, because the field reaches the app through the server's device update.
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
		// Advances the main looper's clock by nine seconds, so the save poll runs without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(TestSupport.waitFor(() -> UtilsVar.appSave().equals("0")));
		assertTrue(srv.lastRequest("100071") != null);

		TestSupport.tap("set");
		assertEquals("1", DataHelper.getcfg("config.setting.sound"));
		TestSupport.tap("sound");
		assertEquals("0", DataHelper.getcfg("config.setting.sound"));

		// Each row is the current password, the new one and its repeat: the same password, a
		// mismatched repeat, then a valid change.
		String[][] tries = {{"123456", "123456", "123456"}, {"123456", "abcdef1", "abcdef2"}, {"123456", "abcdef1", "abcdef1"}};
		// An empty expectation means no alert is shown, so there is nothing to answer.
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
		// Only the last try may reach the server and change the stored password.
		assertTrue(TestSupport.waitFor(() -> "abcdef1".equals(srv.account("demo").password)));
	}

	@Test
	public void aKeyOnTheInputDialogEndsItsStep() {
		TestSupport.loggedOut();
		TestSupport.launch();
		TreeNode chain = new TreeNode();
		chain.set("step.a.action", "input");
		chain.set("step.a.info", "lang.usr.input.lname");
		chain.set("step.a.fail.action", "touch");
		chain.set("step.a.fail.field", "failed");
		chain.set("step.a.fail.value", "1");
		// Cleared first, so the assertion sees only this run's write.
		UtilsApp.gsSwap().set("failed", "");
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Back on the input dialog ends the step as failed, which runs its fail branch and touches
		// "failed".
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
		assertFalse(d.isShowing());
		assertEquals("1", UtilsApp.gsSwap().get("failed"));
	}

	@Test
	public void setStatusStepsWithoutACarOrAReportedValue() throws Exception {
		// No car yet: a minus step at the lowest skin colour keeps it and the chain goes on.
		TestSupport.loggedOut();
		TestSupport.launch();
		TreeNode chain = new TreeNode();
		chain.set("step.a.action", "setstatus");
		chain.set("step.a.format.struct", "data.struct.config.setting.skincolor");
		chain.set("step.a.field", "skincolor");
		chain.set("step.a.mode", "sub");
		chain.set("step.a.step", "1");
		chain.set("step.a.min", "0");
		chain.set("step.a.max", "1");
		chain.set("step.a.nexstep", "1");
		chain.set("step.b.action", "touch");
		chain.set("step.b.field", "passed");
		chain.set("step.b.value", "1");
		UtilsApp.gsSwap().set("passed", "");
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		assertEquals("1", UtilsApp.gsSwap().get("passed"));
		// Subtracting from 0 with min 0 keeps 0, and step b still runs.
		assertEquals("0", DataHelper.getcfg("config.setting.skincolor"));

		// A plus step on the car's temperature before the car reported one starts its cycle.
		TestSupport.startServer();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		chain = new TreeNode();
		chain.set("step.a.action", "setstatus");
		chain.set("step.a.field", "air.temp");
		chain.set("step.a.mode", "add");
		chain.set("step.a.number", "float");
		chain.set("step.a.step", "1");
		chain.set("step.a.min", "16");
		chain.set("step.a.max", "30");
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		assertEquals("24", UtilsField.curdev().get("air.temp"));
	}
}
