package com.mivenex.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.TestSupport;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import carserver.CarServer;

/** The map screen's entries: history playback, geofence, trip, navigation, the phone's position; the engines. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	/**
	 * Depth-first search in child order; returns the first match, or null if there is none.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T m = find(((ViewGroup) v).getChildAt(i), cls);
				if (m != null)
					return m;
			}
		return null;
	}

	static MapController screen() {
		return (MapController) TestSupport.top();
	}

	static GoogleMap gmap() {
		// The array lets the lambda hand the map out. idle runs the main looper so the getMapAsync
		// callback has fired before the return; without it the result would be null.
		final GoogleMap[] m = new GoogleMap[1];
		find(TestSupport.top(), MapView.class).getMapAsync(x -> m[0] = x);
		TestSupport.idle();
		return m[0];
	}

	static boolean at(double lat, double lng) {
		LatLng t = gmap().getCameraPosition().target;
		// 1e-6 degree of latitude is about 0.11 m.
		return Math.abs(t.latitude - lat) < 1e-6 && Math.abs(t.longitude - lng) < 1e-6;
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void open(String button, String screen) throws Exception {
		Thread.sleep(1000);	// a button drops a tap within 900 ms of its last
		TestSupport.tap(button);
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals(screen)));
	}

	static String lloc(String key) {
		return UtilsField.curdev().get("lloc." + key);
	}

	static Intent started() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Empties the queue of started activities, so the next started() gives the intent of the next
	 * action only.
	 */
	static void drain() {
		while (started() != null)
			;
	}

	static boolean gaodeAt(double lat, double lng) {
		// The camera of this engine is in GCJ-02, so the expected GPS point is converted with mars
		// before comparing.
		com.amap.api.maps.model.LatLng t = ((GaodeMapImp) screen()._map)._amap.getCameraPosition().target;
		com.amap.api.maps.model.LatLng p = GaodeMapImp.mars(lat, lng);
		return Math.abs(t.latitude - p.latitude) < 1e-6 && Math.abs(t.longitude - p.longitude) < 1e-6;
	}

	// The phone's last known position, with the permission to read it.
	static void phoneAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(lat);
		phone.setLongitude(lng);
		phone.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
	}

	/**
	 * The checked exception from startServer is rethrown unchecked.
	 */
	static CarServer panel(String maptype) {
		try {
			return panel(TestSupport.startServer(), maptype);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static CarServer panel(CarServer srv, String maptype) {
		// Logged out first, so the launch shows the screen with the "demo" button. The map type is
		// set before launch.
		TestSupport.loggedOut();
		UtilsField.config().set("maptype", maptype);
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		return srv;
	}

	@Test
	public void mapScreenPlaysHistoryFencesFollowsAndNavigates() throws Exception {
		// The phone sits 0.01 degree south of where the car ends (22.547): 1111.95 m, shown as
		// pcdis "1.11" below.
		phoneAt(22.537, 114.06);
		CarServer srv = panel("google");
		// the car drives: three reported positions
		srv.setDeviceField("T0001", "lat", "22.545");
		srv.setDeviceField("T0001", "lng", "114.06");
		srv.setDeviceField("T0001", "lat", "22.547");
		assertTrue(TestSupport.waitFor(() -> lloc("lat").equals("22.547")));
		open("map", "TrackController");

		// history: the path comes from the server and is played back one point a step
		open("history", "HistoryController");
		assertTrue(TestSupport.waitFor(() -> screen()._playing && at(22.545, 114.0579)));
		// later advances the looper clock; the first point is shown at once, the next two after
		// 1000 and 500 more ms.
		later(1000);
		assertTrue(at(22.545, 114.06));
		later(500);
		assertTrue(at(22.547, 114.06));
		assertTrue(!screen()._playing && UtilsMapPath.end());

		// geofence: the circle sits on the car (not the phone), then follows the map when it is dragged
		ControllerHelper.popControler(true);
		open("fence", "GeoFenceController");
		TreeNode swap = UtilsApp.gsSwap();
		// The centre is the car's last point with six decimals, not the phone's 22.537.
		assertTrue(TestSupport.waitFor(() -> swap.get("geo.circle.lat").equals("22.547000")
				&& swap.get("geo.circle.lng").equals("114.060000")));
		assertEquals("1000", swap.get("geo.circle.radius"));
		MapView mv = find(TestSupport.top(), MapView.class);
		long t = SystemClock.uptimeMillis();
		// Dragging down 300 px pulls the view north, so the centre's latitude rises past 22.548.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 500, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 500, 0));
		assertTrue(TestSupport.waitFor(() -> swap.getDouble("geo.circle.lat") > 22.548));

		// trip: the phone's distance to the car, then the map follows the car
		ControllerHelper.popControler(true);
		open("trip", "FlowController");
		// Distance in km from the phone (22.537) to the car (22.547) on the same longitude.
		assertTrue(TestSupport.waitFor(() -> lloc("pcdis").equals("1.11")));
		srv.setDeviceField("T0001", "lat", "22.55");
		assertTrue(TestSupport.waitFor(() -> lloc("lat").equals("22.55")));
		// The map follows the car only after the looper clock moves on.
		later(1000);
		assertTrue(at(22.55, 114.06));

		// navigation (Google): confirmed, then a geo intent at the car
		ControllerHelper.popControler(true);
		// Drained first, so started() below returns the navigation intent.
		drain();
		open("navi", "TrackController");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("Open navigation to the car?")));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		Intent geo = started();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The geo URI query carries the car's GPS position after the trip step moved it to 22.55.
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:0,0?q=22.55,114.06"));

		// the phone's position goes to the server with 303591
		open("here", "TrackController");
		// The phone's position from phoneAt, stored on account 888888 by the server.
		assertTrue(TestSupport.waitFor(() -> "22.537".equals(srv.account("888888").phonePos.get("lat"))));
		assertEquals("114.06", srv.lastRequest("303591").getJSONObject("body").getString("lng"));
	}

	@Test
	public void tapOnTheOtherCarsMarkerChoosesIt() throws Exception {
		CarServer srv = TestSupport.startServer();
		srv.addDevice("T0002", "Second car", "TQ07", 22.5451, 114.0599);
		srv.grant("888888", "T0002");
		srv.setDeviceField("T0002", "eng", "1");
		panel(srv, "google");
		open("map", "TrackController");
		Projection proj = gmap().getProjection();
		// Two pixels one apart give degrees per pixel, which turns the marker's position into
		// screen x and y; this treats the projection as linear near the point.
		LatLng o = proj.fromScreenLocation(new Point(0, 0)), e = proj.fromScreenLocation(new Point(1, 1));
		float x = (float) ((114.0599 - o.longitude) / (e.longitude - o.longitude));
		// just above its point: the car is drawn above it, its name below
		float y = (float) ((22.5451 - o.latitude) / (e.latitude - o.latitude)) - 5;
		MapView mv = find(TestSupport.top(), MapView.class);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("T0002", UtilsField.tid());
		later(5000);
		assertTrue(TestSupport.waitFor(() -> "T0002".equals(srv.lastRequest("203122").optJSONObject("sys_head").optString("tid"))));
		ControllerHelper.popControler(true);
		// "stop" shows because T0002 reports eng "1", set above.
		assertTrue(TestSupport.waitFor(() -> TestSupport.widget("stop").getView().getVisibility() == View.VISIBLE));
	}

	@Test
	public void gaodeEngineDrawsEachModeInGcj02AndOffersInstalledMapApps() throws Exception {
		phoneAt(22.537, 114.0579);
		CarServer srv = panel("gaode");
		open("map", "TrackController");
		assertTrue(screen()._map instanceof GaodeMapImp);
		assertNull(find(TestSupport.top(), MapView.class));
		assertNotNull(find(TestSupport.top(), com.amap.api.maps.MapView.class));
		com.amap.api.maps.model.LatLng car = ((GaodeMapImp) screen()._map)._marks.get("T0001").getPosition();
		// The marker is drawn in GCJ-02: 22.5431, 114.0579 becomes 22.540383, 114.063014, as in
		// transform2Mars below.
		assertEquals(22.540383, car.latitude, 1e-6);
		assertEquals(114.063014, car.longitude, 1e-6);

		// no map app installed: the geo intent
		drain();
		open("navi", "TrackController");
		// With no map app installed, the geo intent keeps the car's GPS position, not GCJ-02.
		assertTrue(started().getDataString().startsWith("geo:0,0?q=22.5431,114.0579"));

		// Gaode installed: the sheet offers it, and it gets GCJ-02 and the car's name
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.autonavi.minimap";
		// Once this package is installed, navi shows a sheet instead of starting the geo intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		open("navi", "TrackController");
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		TextView gaode = findText(sheet.getWindow().getDecorView(), "Gaode Maps");
		gaode.performClick();
		TestSupport.idle();
		Intent nav = started();
		assertEquals("com.autonavi.minimap", nav.getPackage());
		// dlat and dlon are the GCJ-02 values from 436 with more digits; contains allows any
		// trailing digits.
		assertTrue(nav.getDataString(), nav.getDataString().contains("dlat=22.5403828") && nav.getDataString().contains("dlon=114.063013")
				&& nav.getDataString().contains("dname=My car"));

		// history: the car steps along the reported path, the camera with it
		srv.setDeviceField("T0001", "lat", "22.545");
		srv.setDeviceField("T0001", "lat", "22.547");
		assertTrue(TestSupport.waitFor(() -> lloc("lat").equals("22.547")));
		open("history", "HistoryController");
		assertTrue(TestSupport.waitFor(() -> screen()._playing && gaodeAt(22.545, 114.0579)));
		later(1000);
		assertTrue(gaodeAt(22.547, 114.0579) && !screen()._playing);
		assertEquals(GaodeMapImp.mars(22.547, 114.0579).latitude, ((GaodeMapImp) screen()._map)._hmark.getPosition().latitude, 1e-9);

		// geofence: a 1000 m circle on the car, its centre kept in GPS
		ControllerHelper.popControler(true);
		open("fence", "GeoFenceController");
		TreeNode swap = UtilsApp.gsSwap();
		// The fence centre is kept in GPS (114.057900) while the drawn circle at 477 is in GCJ-02.
		assertTrue(TestSupport.waitFor(() -> swap.get("geo.circle.lat").equals("22.547000")
				&& swap.get("geo.circle.lng").equals("114.057900")));
		com.amap.api.maps.model.Circle circle = ((GaodeMapImp) screen()._map)._circle;
		assertEquals(1000, circle.getRadius(), 0);
		assertEquals(GaodeMapImp.mars(22.547, 114.0579).longitude, circle.getCenter().longitude, 1e-9);

		// trip: the phone's distance and line to the car, which the car's moves draw on
		ControllerHelper.popControler(true);
		open("trip", "FlowController");
		assertTrue(TestSupport.waitFor(() -> lloc("pcdis").equals("1.11")));
		srv.setDeviceField("T0001", "lat", "22.55");
		assertTrue(TestSupport.waitFor(() -> lloc("lat").equals("22.55")));
		later(1000);
		assertTrue(gaodeAt(22.55, 114.0579));
		GaodeMapImp m = (GaodeMapImp) screen()._map;
		assertEquals(GaodeMapImp.mars(22.55, 114.0579).latitude, m._marks.get("T0001").getPosition().latitude, 1e-9);
		// Point 0 of the line is the phone, point 1 the car, both in GCJ-02.
		assertEquals(GaodeMapImp.mars(22.537, 114.0579).latitude, m._phoneLine.getPoints().get(0).latitude, 1e-9);
		assertEquals(GaodeMapImp.mars(22.55, 114.0579).latitude, m._phoneLine.getPoints().get(1).latitude, 1e-9);
	}

	/**
	 * Depth-first search; the whole text must match exactly.
	 */
	static TextView findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void playbackStepsDistancesAndCoordinates() {
		TreeNode rows = new TreeNode();
		for (int i = 0; i < 3; i++) {
			// Keys "[000]" to "[002]"; the "00" prefix fits only indexes below 10. Latitudes are
			// 22.5, 22.51, 22.52; d is 0, 90, 180.
			rows.set("[00" + i + "].t", "" + (22.5 + i * 0.01));
			rows.set("[00" + i + "].g", "114.0");
			rows.set("[00" + i + "].d", "" + (i * 90));
		}
		UtilsMapPath.setPath(rows);
		assertEquals(22.5, UtilsMapPath.lat(), 1e-9);
		UtilsMapPath.next();
		assertEquals(22.51, UtilsMapPath.lat(), 1e-9);
		// rotate gives the d of the current point.
		assertEquals(90, UtilsMapPath.rotate(), 1e-9);
		assertTrue(!UtilsMapPath.end());
		UtilsMapPath.next();
		UtilsMapPath.next();	// stays on the last point
		assertEquals(22.52, UtilsMapPath.lat(), 1e-9);
		assertTrue(UtilsMapPath.end());
		UtilsMapPath.reset();
		assertEquals(22.5, UtilsMapPath.lat(), 1e-9);
		assertEquals(0, UtilsMapPath.fixed());

		// 0.01 degree of latitude is 1112 m; a degree of longitude shrinks with the latitude
		assertEquals(1111.95, MapUtils.getDistance(22.537, 114.06, 22.547, 114.06), 0.01);
		// cos 60° is 0.5, so one degree of longitude there is about 55597 m.
		assertEquals(111195 * Math.cos(Math.toRadians(60)), MapUtils.getDistance(60, 10, 60, 11), 100);
		// GCJ-02 shifts points in China only; BD-09 shifts GCJ-02 once more
		double[] gcj = MapUtils.transform2Mars(22.5431, 114.0579);
		assertEquals(22.540383, gcj[0], 1e-6);
		assertEquals(114.063014, gcj[1], 1e-6);
		double[] paris = MapUtils.transform2Mars(48.85, 2.35);
		// Points outside China come back exactly as given.
		assertEquals(48.85, paris[0], 0);
		assertEquals(2.35, paris[1], 0);
		double[] bd = MapUtils.bdMars(22.5431, 114.0579);
		assertEquals(22.546042, bd[0], 1e-6);
		assertEquals(114.069564, bd[1], 1e-6);
	}

	@Test
	public void aLocationBeforeTheMapIsReadyIsIgnored() {
		// With no map yet, setLocation must return without throwing; the test has no assert beyond
		// that.
		new GoogleMapImp().setLocation(22.5, 114.0);
	}
}
