package com.mivenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.istartcar.wxapi.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import carserver.CarServer;

/** What the launcher and the tests share: the server stand-in, the app's start, taps, waits. */
public class TestSupport {
	public static CarServer server;

	public static CarServer startServer() throws Exception {
		server = new CarServer();
		server.start(3050, 3010, 3080);
		return server;
	}

	public static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until cond holds (10 s at most).
	public static boolean waitFor(BooleanSupplier cond) {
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
		v.performClick();
		idle();
	}
}
