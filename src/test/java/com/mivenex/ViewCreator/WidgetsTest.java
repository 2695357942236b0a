package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.TestSupport;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import carserver.CarServer;

/** J2: the panel's image widgets redraw when the car's fields change; back closes a screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void widgetsFollowTheirFields() throws Exception {
		CarServer srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		CreatorAbsImgSt lockst = (CreatorAbsImgSt) TestSupport.widget("lockst");
		CreatorAbsImg trunk = (CreatorAbsImg) TestSupport.widget("trunk");
		CreatorAbsImgAmi engine = (CreatorAbsImgAmi) TestSupport.widget("engine");
		CreatorAbsImgRotate gauge = (CreatorAbsImgRotate) TestSupport.widget("gauge");
		assertEquals("images/car_locked.png", lockst._imgNor);
		assertEquals(View.VISIBLE, TestSupport.widget("start").getView().getVisibility());
		assertEquals(View.GONE, TestSupport.widget("stop").getView().getVisibility());

		TestSupport.tap("unlock");
		assertTrue(TestSupport.waitFor(() -> "images/car_unlocked.png".equals(lockst._imgNor)));

		srv.setDeviceField("T0001", "lloc.trunk", "1");
		srv.setDeviceField("T0001", "lloc.speed", "40");
		srv.setDeviceField("T0001", "lloc.eng", "1");
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.eng").equals("1")));
		assertEquals("images/trunk_open.png", trunk._simg);
		assertEquals(View.VISIBLE, engine._vami.getVisibility());
		assertEquals(40 * 1.5f - 120, gauge._curangle, 0.01);
		assertEquals(View.GONE, TestSupport.widget("start").getView().getVisibility());
		assertEquals(View.VISIBLE, TestSupport.widget("stop").getView().getVisibility());

		// On the settings screen: the about alert; a swipe from the left edge and the back button
		// close the screen.
		TestSupport.tap("set");
		assertEquals("SettingsController", TestSupport.top().getTitle());
		((CreatorAbsImg) TestSupport.widget("about"))._view.performClick();
		TestSupport.idle();
		assertEquals("iStartCar: your car, at hand.", TestSupport.alertText());
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		View layout = TestSupport.top().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
		TestSupport.idle();
		assertEquals("MainController", TestSupport.top().getTitle());
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("set");
		TestSupport.tap("back");
		assertEquals("MainController", TestSupport.top().getTitle());
		assertEquals(1, ControllerHelper.size());
	}
}
