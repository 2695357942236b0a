package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import carserver.CarServer;

/** Log in and out, remote commands, pushed status, against the car server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The server for this test; the assertions read its devices and the last request it got for
	 * each code.
	 */
	CarServer srv;

	@Before
	public void setUp() throws Exception {
		// The server is up before anything else, and the state is cleared before the launch so the
		// app starts logged out.
		srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Tapping login opens two input dialogs in turn, name then password, each confirmed with OK.
	 */
	void login(String name, String paswd) {
		TestSupport.tap("login");
		TestSupport.input(name, true);
		TestSupport.input(paswd, true);
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		login("demo", "654321");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("Wrong password.")));
		assertEquals("LoginController", TestSupport.top().getTitle());
		// 0 means no user is logged in.
		assertEquals(0, UtilsField.login());
	}

	@Test
	public void shortNameIsRefusedBeforeSending() {
		// Two characters is under the minimum of four, so the app refuses the name itself.
		login("ab", "123456");
		assertEquals("The account needs at least 4 characters.", TestSupport.alertText());
		// No request with this code reached the server.
		assertEquals(null, srv.lastRequest("100010"));
	}

	@Test
	public void loginLockStatusPushAndLogout() throws Exception {
		login("demo", "123456");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		assertEquals("My car", UtilsField.curdev().get("dev_name"));

		// The command carried out plays its success sound; with the sound off in Settings none plays.
		TestSupport.recordSounds();
		TestSupport.tap("unlock");
		assertTrue(TestSupport.waitFor(() -> "0".equals(srv.device("T0001").lloc.get("lockst"))));
		// The clock runs on by 100 ms so that a sound started after a delay still counts.
		assertTrue(TestSupport.waitFor(() -> TestSupport.played(R.raw.success, 100) == 1));
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.lockst").equals("0")));
		TestSupport.tap("set");
		TestSupport.tap("sound");
		ControllerHelper.popControler(true);
		TestSupport.recordSounds();
		// Counted before the tap so that the wait below only sees a toast from this command.
		int toasts = ShadowToast.shownToastCount();
		TestSupport.tap("lock");
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts)); // its chain's tips step
		// Runs the clock on by 1500 ms. With the sound off, no player may be created at all, not
		// merely none started.
		TestSupport.played(R.raw.success, 1500);
		assertTrue(TestSupport.players.isEmpty());

		// A change on the car reaches the panel through the pushed status channel.
		srv.setDeviceField("T0001", "lloc.trunk", "1");
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.trunk").equals("1")));

		// Learning a key and waking the car up, from the settings screen.
		Thread.sleep(1000); // the button drops taps within 900 ms of its last one
		TestSupport.tap("set");
		TestSupport.tap("learn");
		TestSupport.tap("wake");
		assertTrue(TestSupport.waitFor(() -> srv.device("T0001").events.containsKey("learn_time")
				&& srv.device("T0001").events.containsKey("wake_time")));
		ControllerHelper.popControler(true);

		TestSupport.tap("logout");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("LoginController")));
		assertEquals(0, UtilsField.login());
	}

	@Test
	public void panelPollsStatusAndMarksTheCarOfflineWithoutNetwork() {
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("203100") != null));

		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the broadcast sent, the app learns that it is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.online").equals("0")));
	}

	// One finger across a screen at once: down at x0, moved to x1 (when it differs), up at x1.
	static void stroke(View v, float x0, float x1) {
		// All three events share one timestamp and y = 300, so stroke(v, 5, 5) is a plain tap with
		// no move.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 300, 0));
		if (x1 != x0)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, 300, 0));
		TestSupport.idle();
	}

	@Test
	public void aTapAfterASwipeIsNoSwipe() throws Exception {
		// The login screen stays through a swipe to the left and a tap at the left edge after it; a
		// swipe to the right from the edge shows it anew.
		ConfigController login = TestSupport.top();
		// A left swipe, then a tap at the edge. Neither may close the screen, so nothing left over
		// from the first stroke may turn the tap into a swipe.
		stroke(login.getChildAt(0), 300, 200);
		stroke(login.getChildAt(0), 5, 5);
		assertSame(login, TestSupport.top());
		stroke(login.getChildAt(0), 5, 200);
		// A different instance: the right swipe from the edge replaced the login screen.
		assertNotSame(login, TestSupport.top());

		// The settings screen the same; the swipe from the edge closes it.
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		TestSupport.tap("set");
		ConfigController settings = TestSupport.top();
		assertEquals("SettingsController", settings.getTitle());
		stroke(settings.getChildAt(0), 300, 200);
		stroke(settings.getChildAt(0), 5, 5);
		assertSame(settings, TestSupport.top());
		// The right swipe from the edge pops the settings screen back to the panel.
		stroke(settings.getChildAt(0), 5, 200);
		assertEquals("MainController", TestSupport.top().getTitle());
	}
}
