package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;
import com.mivenex.istartcar.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import carserver.CarServer;

/** Paid modules (the car sharing module gates its menu), expiry reminders, Alipay and WeChat pay. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Seconds in a day; now() and the expiry dates here are Unix seconds.
	 */
	static final long DAY = 86400;

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Sets the demo car's service end and, when share is non-null, the share module's date, both
	 * in seconds, then logs in to the demo account.
	 */
	static CarServer panel(long serviceEnd, Long share) throws Exception {
		CarServer srv = TestSupport.startServer();
		srv.device("T0001").info.put("expire_date", "" + serviceEnd);
		if (share != null)
			srv.device("T0001").modules.put("share", share);
		TestSupport.loggedOut();
		UtilsVar.setPayDate(""); // no pay request today
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		return srv;
	}

	static boolean showing(String title) {
		return TestSupport.waitFor(() -> TestSupport.top().getTitle().equals(title));
	}

	static void tapAgain(String name) throws InterruptedException {
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap(name);
	}

	// The car sharing menu shown (the gate passed), then closed.
	static boolean sharingMenu() {
		// Only the latest dialog is checked, and it counts only if the sharing entry is visible in
		// it. It is dismissed either way so later taps reach the panel.
		Dialog d = ShadowDialog.getLatestDialog();
		boolean shown = d != null && d.isShowing() && find(d.getWindow().getDecorView(), "Invite a friend on QQ") != null;
		if (d != null)
			d.dismiss();
		TestSupport.idle();
		return shown;
	}

	/**
	 * Returns the first visible TextView, depth first, whose text equals text exactly, or null.
	 * Hidden views are skipped, so a hidden reminder counts as absent.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE)
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	static JSONObject order(CarServer srv) {
		// Callers wait until a 601830 request has arrived before reading it.
		return srv.lastRequest("601830").optJSONObject("body");
	}

	@Test
	public void expiredModuleAsksToPayAndPaymentAnswersUnpaid() throws Exception {
		// The service is paid for a year, but the share module ended a day ago, so the gate asks
		// to pay.
		CarServer srv = panel(now() + 365 * DAY, now() - DAY);
		TestSupport.tap("sharecar");
		assertTrue(showing("PayController"));
		// the gate's timeout does not open the pay screen a second time
		int screens = ControllerHelper.size();
		// Advances the main looper's clock by 61 seconds without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(screens, ControllerHelper.size());

		TestSupport.tap("alipay");
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("601830") != null));
		assertEquals("share", order(srv).optString("product"));
		assertEquals("alipay", order(srv).optString("channel"));
		// Alipay answers unpaid: a toast, the pay screen stays
		assertTrue(TestSupport.waitFor(() -> "用户支付取消".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("PayController", TestSupport.top().getTitle());

		// no WeChat app here: the order cannot be handed over
		TestSupport.tap("wxpay");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("WeChat could not take the payment. Is WeChat installed?")));
		assertEquals("wxpay", order(srv).optString("channel"));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		// WeChat's answer, when one comes back (here: cancelled), reaches the user
		PayResp resp = new PayResp();
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("用户取消支付！")));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

		// only the test's own call makes Alipay answer paid: the pay screen closes
		PayTask.setNextResultForTest("9000");
		// The same button was tapped above, so this waits out its tap guard.
		tapAgain("alipay");
		assertTrue(showing("MainController"));
		assertEquals("支付宝支付成功！充值成功！！", TestSupport.alertText());
	}

	@Test
	public void moduleGateByExpiryTrialAndUnlimited() throws Exception {
		CarServer srv = panel(now() + 365 * DAY, -1L);
		// a negative date asks to pay after the module sync; the first check, from the cache, passes it
		TestSupport.tap("sharecar");
		// The pay screen comes only after the 201110 request has gone out.
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("201110") != null));
		assertTrue(showing("PayController"));
		ControllerHelper.popControler(true);
		tapAgain("sharecar");
		assertTrue(TestSupport.waitFor(PayTest::sharingMenu));

		// valid until tomorrow passes; a module the server does not list asks to buy (trial off)
		srv.device("T0001").modules.put("share", now() + DAY);
		// Clears the app's cached modules so the next tap reads the server's new date.
		UtilsField.modules("T0001").clear();
		tapAgain("sharecar");
		assertTrue(TestSupport.waitFor(PayTest::sharingMenu));
		srv.device("T0001").modules.clear();
		UtilsField.modules("T0001").clear();
		tapAgain("sharecar");
		assertTrue(showing("PayController"));
		ControllerHelper.popControler(true);

		// trial on: an unlisted module passes, unless its own trial is off
		UtilsApp.gsAppCfg().set("application.module.trial", "1");
		tapAgain("sharecar");
		assertTrue(TestSupport.waitFor(PayTest::sharingMenu));
		// A module's own trial_<name> of 0 wins over the general trial switch.
		UtilsApp.gsAppCfg().set("application.module.trial_share", "0");
		tapAgain("sharecar");
		assertTrue(showing("PayController"));
	}

	@Test
	public void serviceExpiryRemindersOpenThePayScreen() throws Exception {
		// five days left: the reminder's tap opens the pay screen for the service
		CarServer srv = panel(now() + 5 * DAY + 3600, null);
		ConfigActivity act = ConfigActivity.topActivity();
		TextView tip = find(act.getWindow().getDecorView(), "My car: service ends in 5 days. Tap to renew.");
		tip.performClick();
		assertTrue(showing("PayController"));
		TestSupport.tap("back");
		assertTrue(showing("MainController"));

		// ended two days ago: the same, and a pay request today stops the reminders for the day
		srv.device("T0001").info.put("expire_date", "" + (now() - 2 * DAY - 3600));
		// Logging out and in again makes the app load the new end date and check again.
		TestSupport.tap("logout");
		TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("LoginController"));
		tapAgain("demo");
		assertTrue(showing("MainController"));
		tip = find(act.getWindow().getDecorView(), "My car: service ended 2 days ago. Tap to renew.");
		tip.performClick();
		assertTrue(showing("PayController"));
		TestSupport.tap("alipay");
		assertTrue(TestSupport.waitFor(() -> srv.lastRequest("601830") != null));
		assertEquals("service", order(srv).optString("product"));
		TestSupport.tap("back");
		tapAgain("logout");
		TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("LoginController"));
		tapAgain("demo");
		assertTrue(showing("MainController"));
		// No reminder this time, because a pay request was made today.
		assertNull(find(act.getWindow().getDecorView(), "My car: service ended 2 days ago. Tap to renew."));
	}
}
