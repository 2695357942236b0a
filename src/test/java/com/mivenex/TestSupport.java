package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.istartcar.wxapi.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import carserver.CarServer;

/** What the launcher and the tests share: the server stand-in, the app's start, taps, waits. */
public class TestSupport {
	/**
	 * Kept so that stopServer stops whatever startServer last started; null when none.
	 */
	public static CarServer server;

	public static CarServer startServer() throws Exception {
		server = new CarServer();
		// The ports are the shipped config's; another test run on this machine may hold them.
		for (int i = 0; ; i++) {
			try {
				server.start(3050, 3010, 3080);
				return server;
			} catch (java.net.BindException e) {
				// Stopped before the next try so that any port it already bound is freed.
				server.stop();
				if (i > 300)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	public static ActivityController<MainActivity> launch() {
		// setup() runs the activity through create, start and resume; idle then runs what those
		// posted.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return c;
	}

	// A logged-out user, as on a new phone.
	public static void loggedOut() {
		// Both the in-memory fields and the saved config are emptied.
		UtilsField.clear();
		UtilsField.config().clear();
	}

	// Types text into the input dialog shown and presses its OK (or its cancel).
	public static void input(String text, boolean ok) {
		// Takes the newest dialog, so call this only while the input dialog is the latest one
		// shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(text);
		d.findViewById(ok ? R.id.ok : R.id.cancel).performClick();
		idle();
	}

	// The message of the alert shown, "" when none.
	public static String alertText() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed alert counts as none, so a stale message never matches.
		return a == null || !a.isShowing() ? "" : String.valueOf(shadowOf(a).getMessage());
	}

	// Presses a button of the alert shown (BUTTON_POSITIVE, BUTTON_NEGATIVE).
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until cond holds (10 s at most).
	public static boolean waitFor(BooleanSupplier cond) {
		// Idles before every check so that posted callbacks run. The 20 ms sleep lets the server
		// threads answer. An interrupt ends the wait as a failure.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static ConfigController top() {
		return ControllerHelper.top();
	}

	public static IViewCreator widget(String name) {
		return ViewHelper.getCreator(top().getVid(), name);
	}

	// Taps a widget of the shown screen the way a finger does.
	public static void tap(String name) {
		View v = widget(name).getView();
		// performClick skips touch events; the widget must belong to the screen on top.
		v.performClick();
		idle();
	}

	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	// Keeps the media players the app makes from now on.
	public static void recordSounds() {
		players.clear();
		// Every data source gets 60 s of media info, so the players the app makes can be prepared
		// and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
	}

	// How many of them played the raw sound, after the app's clock ran on by ms.
	public static int played(int raw, long ms) {
		// The looper clock runs on by ms first, so delayed starts count; with 0 only what is
		// already due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Context c = RuntimeEnvironment.getApplication();
		// A raw sound is matched by its android.resource URI, built from the package name and the
		// resource id.
		DataSource ds = DataSource.toDataSource(c, Uri.parse("android.resource://" + c.getPackageName() + "/" + raw));
		int n = 0;
		// Only players in the STARTED state count; players that were created but never started do
		// not.
		for (ShadowMediaPlayer p : players)
			if (ds.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED)
				n++;
		return n;
	}
}
