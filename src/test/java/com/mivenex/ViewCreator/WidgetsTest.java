package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.TestSupport;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import carserver.CarServer;

/** The panel's image widgets redraw when the car's fields change; back closes a screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	@After
	public void tearDown() {
		// Each test starts its own server, so it is stopped after every test, including failed
		// ones.
		TestSupport.stopServer();
	}

	@Test
	public void widgetsFollowTheirFields() throws Exception {
		CarServer srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		// The tap on "demo" returns before the main panel is on top, so the test waits for its
		// title.
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		CreatorAbsImgSt lockst = (CreatorAbsImgSt) TestSupport.widget("lockst");
		CreatorAbsImg trunk = (CreatorAbsImg) TestSupport.widget("trunk");
		CreatorAbsImgAmi engine = (CreatorAbsImgAmi) TestSupport.widget("engine");
		CreatorAbsImgRotate gauge = (CreatorAbsImgRotate) TestSupport.widget("gauge");
		// Starting state: the car shows locked, the start button is visible and the stop button is
		// gone.
		assertEquals("images/car_locked.png", lockst._imgNor);
		assertEquals(View.VISIBLE, TestSupport.widget("start").getView().getVisibility());
		assertEquals(View.GONE, TestSupport.widget("stop").getView().getVisibility());

		TestSupport.tap("unlock");
		assertTrue(TestSupport.waitFor(() -> "images/car_unlocked.png".equals(lockst._imgNor)));

		// Shake on: the panel's indicator follows the setting, not the car's fields.
		TestSupport.tap("shakebtn");
		srv.setDeviceField("T0001", "lloc.trunk", "1");
		srv.setDeviceField("T0001", "lloc.speed", "40");
		srv.setDeviceField("T0001", "lloc.eng", "1");
		// Only lloc.eng, the last field set, is awaited. The trunk, gauge and button checks below
		// assume the earlier fields have arrived by then.
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.eng").equals("1")));
		assertEquals("images/trunk_open.png", trunk._simg);
		assertEquals(View.VISIBLE, engine._vami.getVisibility());
		// Speed 40 gives a gauge angle of 40 × 1.5 − 120 = −60, within 0.01.
		assertEquals(40 * 1.5f - 120, gauge._curangle, 0.01);
		assertEquals(View.GONE, TestSupport.widget("start").getView().getVisibility());
		assertEquals(View.VISIBLE, TestSupport.widget("stop").getView().getVisibility());
		View sw = ((CreatorAbsImgSt) TestSupport.widget("swshake"))._view;
		// One pixel at (120, 48) is enough to tell which image the switch now draws.
		assertEquals(AssetsUtil.getBitmap(sw.getContext(), "images/shake_on.png").getPixel(120, 48),
				((BitmapDrawable) sw.getBackground()).getBitmap().getPixel(120, 48));
		// The engine stopped: its spinner is gone.
		srv.setDeviceField("T0001", "lloc.eng", "0");
		assertTrue(TestSupport.waitFor(() -> UtilsField.curdev().get("lloc.eng").equals("0")));
		assertEquals(View.GONE, engine._vami.getVisibility());

		// On the settings screen: the about alert; a swipe from the left edge and the back button
		// close the screen.
		TestSupport.tap("set");
		assertEquals("SettingsController", TestSupport.top().getTitle());
		((CreatorAbsImg) TestSupport.widget("about"))._view.performClick();
		TestSupport.idle();
		assertEquals("iStartCar: your car, at hand.", TestSupport.alertText());
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		// The swipe goes to the screen's first child, which handles the edge gesture.
		View layout = TestSupport.top().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down at x = 5, next to the left edge, then a move and lift at x = 200 on the same row.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
		TestSupport.idle();
		assertEquals("MainController", TestSupport.top().getTitle());
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("set");
		TestSupport.tap("back");
		assertEquals("MainController", TestSupport.top().getTitle());
		// After back, only the main panel is left on the controller stack.
		assertEquals(1, ControllerHelper.size());
	}

	/**
	 * Depth-first search that also checks v itself. It returns the first view of the class, or
	 * null when none matches.
	 */
	static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void languageColourAndPopupFromSettings() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		CreatorAbsImgLab name = (CreatorAbsImgLab) TestSupport.widget("name");
		assertEquals("Status", name._label.getText().toString());

		// Chinese chosen in the settings: the panel's texts and title change when it shows again,
		// and a restart shows them in Chinese.
		TestSupport.tap("set");
		TestSupport.tap("langzh");
		// Returning to the panel shows it again, which is when it reloads its texts and title.
		ControllerHelper.popControler(true);
		assertEquals("状态", name._label.getText().toString());
		assertEquals("我的车", ((TextView) find(find(TestSupport.top(), TitleBarView.class), TextView.class)).getText().toString());
		// A fresh launch still shows Chinese, so the choice was kept.
		TestSupport.launch();
		assertEquals("状态", ((CreatorAbsImgLab) TestSupport.widget("name"))._label.getText().toString());

		// A new colour applies to the panel shown again and to the screens opened after it.
		TestSupport.tap("set");
		TestSupport.tap("skin");
		ControllerHelper.popControler(true);
		Bitmap bg = ((BitmapDrawable) ((CreatorAbsImgLab) TestSupport.widget("name"))._view.getBackground()).getBitmap();
		// Pixel (120, 48) of the label's background carries the new skin colour.
		assertEquals(0xFFFFE0B2, bg.getPixel(120, 48));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("set");
		// The skin chosen in the settings is kept as colour "1".
		assertEquals("1", AssetsUtil._skinColor);

		// The car card pops up as a widget; its close button removes it.
		TestSupport.tap("card");
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(card.isShowing());
		find(card.getWindow().getDecorView(), LImageButton.class).performClick();
		TestSupport.idle();
		assertTrue(!card.isShowing());
	}

	/**
	 * A widget at left 10, top 20, 100 wide and 50 high.
	 */
	static TreeNode box() {
		TreeNode n = new TreeNode();
		n.set("left", "10");
		n.set("top", "20");
		n.set("width", "100");
		n.set("height", "50");
		return n;
	}

	/**
	 * Throws unless the view's parent gave it RelativeLayout parameters.
	 */
	static int left(View v) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
	}

	@Test
	public void lohiImageAndResizedOverlays() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		MyRelativeLayout layout = new MyRelativeLayout(TestSupport.top().getContext());

		// lohi: 13 at level 12 is high
		TreeNode n = box();
		n.set("visibile.default", "1");
		n.set("field", "volt");
		n.set("mode", "lohi");
		n.set("level", "12");
		n.set("image.lo", "images/volt_low.png");
		n.set("image.hi", "images/volt_ok.png");
		CreatorAbsImg volt = new CreatorAbsImg();
		// Parent area of 400 × 800 at scale 1.
		volt.create(0, layout, n, new Rect(0, 0, 400, 800), 1);
		TreeNode car = new TreeNode();
		car.set("volt", "13");
		volt.updateField(car);
		// 13 is above level 12, so the high image is chosen.
		assertEquals("images/volt_ok.png", volt._simg);

		// a resize moves the spinner's static image and the label with their widget
		TreeNode a = box();
		a.set("image.animation", "images/volt_ok.png");
		a.set("image.default", "images/volt_low.png");
		CreatorAbsImgAmi ami = new CreatorAbsImgAmi();
		ami.create(0, layout, a, new Rect(0, 0, 400, 800), 1);
		TreeNode l = box();
		l.set("label.default", "Status");
		CreatorAbsImgLab lab = new CreatorAbsImgLab();
		lab.create(0, layout, l, new Rect(0, 0, 400, 800), 1);
		// Moving the parent 30 to the right puts the widgets at 10 + 30 = 40.
		ami._prect = new Rect(30, 0, 400, 800);
		ami.onResize();
		lab._prect = new Rect(30, 0, 400, 800);
		lab.onResize();
		assertEquals(40, left(ami._image));
		assertEquals(-100, left(ami._vami));
		assertEquals(40, left(lab._label));
	}

	@Test
	public void cachedImagesSurviveScalingAndAFullTurn() throws Exception {
		Context c = MyApplication.getInstance();
		AssetsUtil.clear();
		assertEquals(40, AssetsUtil.bitmapFromAssets(c, "images/door_open.png", 40, 20, true).getWidth());
		// Scaling must not recycle the bitmap kept in the cache.
		Bitmap cached = AssetsUtil.getBitmap(c, "@images/door_open.png", true);
		assertTrue(!cached.isRecycled());
		Bitmap b = BitmapFactory.decodeStream(c.getAssets().open("images/door_open.png"));
		// A full 360° turn must still return a usable bitmap.
		assertTrue(!AssetsUtil.rotateBitmap(b, 360).isRecycled());
	}
}
