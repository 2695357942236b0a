package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The car on the map and the message list, opened from the car panel. */
@RunWith(RobolectricTestRunner.class)
public class MapAndMessagesTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Searches depth first and returns the first MapView under v, or null when there is none.
	 */
	static MapView find(View v) {
		if (v instanceof MapView)
			return (MapView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MapView m = find(((ViewGroup) v).getChildAt(i));
				if (m != null)
					return m;
			}
		return null;
	}

	@Test
	public void panelOpensTheCarOnTheMapAndTheMessages() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));

		TestSupport.tap("map");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("TrackController")));
		MapView view = find(TestSupport.top());
		assertNotNull(view);
		// A one-element array lets the async callback hand the map out of the lambda.
		final GoogleMap[] map = new GoogleMap[1];
		view.getMapAsync(m -> map[0] = m);
		// Passes once the camera centre is within 0.01 degrees of latitude 22.54.
		assertTrue(TestSupport.waitFor(() -> map[0] != null && map[0].getCameraPosition() != null
				&& Math.abs(map[0].getCameraPosition().target.latitude - 22.54) < 0.01));

		// Goes back to the car panel, because the msg button is there.
		com.mivenex.Controller.ControllerHelper.popControler(true);
		TestSupport.tap("msg");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MessageListController")));
		assertEquals("com.mivenex.imui.Controller.MessageListController", TestSupport.top().getClass().getName());
	}
}
