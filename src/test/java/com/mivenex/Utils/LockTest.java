package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.DrawLockController;
import com.mivenex.TestSupport;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.time.Duration;

import carserver.CarServer;

/**
 * Password, fingerprint and pattern locks from the settings screen; the login, settings
 * and lock kept across a restart (in-memory state dropped, the app started again).
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	static void loginAndOpenSettings() throws Exception {
		login();
		settings();
	}

	/**
	 * Each test starts its own server and logs in by name and password from a logged-out start.
	 */
	static void login() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		DbUtil.getInstance().clear(); // opened again in this test's app folder
		TestSupport.launch();
		TestSupport.tap("login");
		TestSupport.input("demo", true);
		TestSupport.input("123456", true);
		assertTrue(TestSupport.waitFor(() -> title().equals("MainController")));
	}

	static void settings() throws Exception {
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("set");
		assertEquals("SettingsController", title());
	}

	static String title() {
		return TestSupport.top().getTitle();
	}

	// A process restart: what is only in memory goes, what the app saved stays; then it starts.
	public static void restart() {
		// Every in-memory store is emptied while the database and the saved config stay, as after
		// the process ends.
		UtilsApp.getCfg().clear();
		UtilsApp.getDevices().clear();
		UtilsApp.gsSwap().clear();
		UtilsApp.gsAppCfg().clear();
		UtilsApp.gsLang._lang.clear();
		UtilsApp.appStatus = -1;
		// Cleared so that the app loads its fields from storage again.
		UtilsField._loaded = false;
		UtilsVar.gsVar.clear();
		UtilsBt.gsBt.clear();
		DbUtil.getInstance().clear();
		// The launch comes last, so the start sees only what was saved.
		TestSupport.launch();
	}

	// Types into the password dialog and presses its OK.
	static void paswd(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	// Draws a pattern ("0,1,2,5,8") with one finger on the pad of the DrawLock screen.
	static void draw(String pattern) {
		View pad = find(TestSupport.top());
		String[] dots = pattern.split(",");
		long t = SystemClock.uptimeMillis();
		// There is one more event than dots: k reaches dots.length, which repeats the last dot for
		// ACTION_UP. "0,1,2" gives DOWN at 0, MOVE at 1 and 2, and UP at 2.
		for (int k = 0; k <= dots.length; k++) {
			// A pattern needs at least one dot; an empty string fails in parseInt.
			int i = Integer.parseInt(dots[Math.min(k, dots.length - 1)]);
			int a = k == 0 ? MotionEvent.ACTION_DOWN : k == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Dot i sits at column i % 3 and row i / 3, in the centre of its third. Dot 5 is at x
			// = 5/6 and y = 3/6 of the pad.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, a, pad.getWidth() * (i % 3 * 2 + 1) / 6f,
					pad.getHeight() * (i / 3 * 2 + 1) / 6f, 0));
		}
		TestSupport.idle();
	}

	static View find(View v) {
		// Matched by simple class name. The first hit depth-first wins, and null comes back when
		// there is none.
		if (v.getClass().getSimpleName().equals("PatternView"))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i));
			if (f != null)
				return f;
		}
		return null;
	}

	static String prompt() {
		return ((DrawLockController) TestSupport.top()).getPrompt();
	}

	@Test
	public void fingerprintLockIsAskedFirstAfterARestart() throws Exception {
		loginAndOpenSettings();
		String dtype = UtilsField.getDevType(null);
		ShadowFingerprintManager fp = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));

		// No sensor: refused. A finger not recognised keeps the lock off, a recognised one sets it.
		TestSupport.tap("lock_finger");
		// No sensor yet, so the tap is refused and the setting stays empty.
		assertEquals("", UtilsField.config().get("touchid"));
		fp.setIsHardwareDetected(true);
		fp.setDefaultFingerprints(1);
		// Waits past the button's 900 ms tap guard.
		Thread.sleep(1000);
		TestSupport.tap("lock_finger");
		// A finger that is not recognised writes "0"; the later success writes "1".
		fp.authenticationFails();
		assertEquals("0", UtilsField.config().get("touchid"));
		fp.authenticationSucceeds();
		TestSupport.idle();
		assertEquals("1", UtilsField.config().get("touchid"));

		restart();
		// After the restart the fingerprint screen comes before the panel.
		assertEquals("TouchIDController", title());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the sensor is asked after 500 ms
		fp.authenticationFails();
		assertEquals("TouchIDController", title());
		fp.authenticationSucceeds();
		TestSupport.idle();
		assertEquals("MainController", title());
		// The login, car, device type, session and phone all come back from storage.
		assertEquals("T0001", UtilsField.tid());
		assertEquals(dtype, UtilsField.getDevType(null));
		assertNotEquals("", UtilsField.ssk());
		assertEquals("13800138000", UtilsField.lphone());

		// Locks off needs the finger too.
		settings();
		// Turning the locks off asks for the finger, and a failed match leaves the setting at "1".
		TestSupport.tap("lock_off");
		fp.authenticationFails();
		TestSupport.idle();
		assertEquals("1", UtilsField.config().get("touchid"));
		Thread.sleep(1000);
		TestSupport.tap("lock_off");
		fp.authenticationSucceeds();
		assertTrue(TestSupport.waitFor(() -> UtilsField.config().get("touchid").equals("0")));
		assertEquals("MainController", title());
	}

	@Test
	public void patternLockIsSetAskedAfterARestartAndRemoved() throws Exception {
		loginAndOpenSettings();
		TestSupport.tap("lock_pattern");
		assertEquals("DrawLock", title());
		draw("0,1,2");
		// Three dots is under the minimum of four.
		assertEquals("Connect at least 4 dots.", prompt());
		draw("0,1,2,5,8");
		// The second drawing must match the first; a mismatch starts over.
		draw("0,1,2,5,4");
		assertEquals("The patterns differ. Draw a new one.", prompt());
		// Drawn twice the same, the pattern is saved and the panel shows.
		draw("0,1,2,5,8");
		draw("0,1,2,5,8");
		assertEquals("MainController", title());
		assertEquals("1", UtilsField.config().get("drawpwd"));

		restart();
		assertEquals("DrawLock", title());
		draw("0,3,6,7,8");
		// One wrong pattern leaves 4 of the 5 tries.
		assertEquals("Wrong pattern. 4 tries left.", prompt());
		draw("0,1,2,5,8");
		assertEquals("MainController", title());
		assertEquals("T0001", UtilsField.tid());

		// Locks off: the account's password, which the server checks, then the pattern once more.
		settings();
		TestSupport.tap("lock_off");
		// The server rejects this password, so the screen stays on settings.
		paswd("secret1");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("Wrong password.")));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SettingsController", title());
		Thread.sleep(1000);
		TestSupport.tap("lock_off");
		paswd("123456");
		assertTrue(TestSupport.waitFor(() -> title().equals("DrawLock")));
		draw("0,1,2,5,8");
		assertEquals("MainController", title());
		restart();
		assertEquals("MainController", title());
		// Once the lock is removed, the saved pattern is empty and a restart goes straight to the
		// panel.
		assertEquals("", DbUtil.getInstance().getPattern());
	}

	@Test
	public void controlPasswordAndTheRefusals() throws Exception {
		// A remote start asks for the control password: a short one is refused before sending, a
		// wrong one by the car server (with the error sound), the right one starts the car.
		login();
		CarServer srv = TestSupport.server;
		TestSupport.tap("start");
		// Five characters is under the six needed, so nothing is sent.
		paswd("12345");
		assertEquals("The password needs at least 6 characters.", TestSupport.alertText());
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(srv.lastRequest("303120"));
		TestSupport.recordSounds();
		Thread.sleep(1000);
		TestSupport.tap("start");
		paswd("secret1");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("Wrong password.")));
		// The clock is not run on: the error sound starts together with the alert.
		assertEquals(1, TestSupport.played(R.raw.error, 0));
		// The car was not started.
		assertEquals("0", srv.device("T0001").lloc.get("acc"));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		Thread.sleep(1000);
		TestSupport.tap("start");
		paswd("123456");
		assertTrue(TestSupport.waitFor(() -> "1".equals(srv.device("T0001").lloc.get("acc"))));
		// The control password reaches the server encoded, not as typed.
		assertEquals(Password.encode("123456"), srv.lastRequest("303120").getJSONObject("body").getString("ctrlpasswd"));

		// A step with its own password: a wrong one gets no pass, the right one does.
		TreeNode chain = new TreeNode();
		chain.set("step.a.action", "paswd");
		chain.set("step.a.paswd", "secret1");
		chain.set("step.b.action", "touch");
		chain.set("step.b.field", "passed");
		chain.set("step.b.value", "1");
		// Step a asks for its own password. Step b, which marks "passed" in the swap node, runs
		// only after a match.
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		paswd("secret2");
		assertEquals("", UtilsApp.gsSwap().get("passed"));
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		paswd("secret1");
		assertEquals("1", UtilsApp.gsSwap().get("passed"));

		// Five wrong patterns on the lock screen log the user out.
		DbUtil.getInstance().setPattern(Password.encode("0,1,2,5,8"));
		UtilsField.config().set("drawpwd", "1");
		UtilsField.save();
		restart();
		for (int i = 0; i < 5; i++)
			draw("8,7,6,3");
		assertEquals("LoginController", title());
		assertEquals(0, UtilsField.login());
	}

	@Test
	public void aStepsPasswordFailsWhenWrongAndIsTypedWhenTheFingerprintLocksOut() throws Exception {
		login();
		TreeNode chain = new TreeNode();
		chain.set("step.a.action", "paswd");
		chain.set("step.a.paswd", "secret1");
		chain.set("step.a.fail.action", "touch");
		chain.set("step.a.fail.field", "failed");
		chain.set("step.a.fail.value", "1");
		chain.set("step.b.action", "touch");
		chain.set("step.b.field", "passed");
		chain.set("step.b.value", "1");

		// A wrong password fails the step, with the fingerprint lock off and on (no sensor here).
		for (String touchid : new String[]{"0", "1"}) {
			UtilsField.config().set("touchid", touchid);
			// Reset so that each pass sees only its own failure.
			UtilsApp.gsSwap().set("failed", "");
			CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
			paswd("secret2");
			// The touchid value labels the assertion, showing which pass failed.
			assertEquals(touchid, "1", UtilsApp.gsSwap().get("failed"));
		}

		// The sensor locks out after too many tries: the password is asked instead.
		ShadowFingerprintManager fp = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		fp.setIsHardwareDetected(true);
		fp.setDefaultFingerprints(1);
		// Kept so that a newly shown dialog can be told apart from the last one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Reset so that an earlier pass cannot satisfy the check at the end.
		UtilsApp.gsSwap().set("passed", "");
		CmdHelper.execute(chain, TestSupport.top().getVid(), null, false, "");
		// The shadow keeps the callback given to authenticate in this field; calling it with
		// LOCKOUT reports that the sensor locked out.
		Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
		pending.setAccessible(true);
		((FingerprintManager.AuthenticationCallback) pending.get(null)).onAuthenticationError(
				FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts.");
		TestSupport.idle();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(asked != before && asked.isShowing());
		paswd("secret1");
		assertEquals("1", UtilsApp.gsSwap().get("passed"));
	}
}
