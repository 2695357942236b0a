package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allure.thirdlogin.SocialApi;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

import carserver.CarServer;

/** QQ and WeChat sign-in, binding and sharing through the thirdlogin stand-in; the share menus and QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdTest {
	@After
	public void tearDown() {
		TestSupport.stopServer();
		// The WeChat case points HTTPS at a closed port through these properties; clearing them
		// keeps later tests off that proxy.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	static void again(String name) throws InterruptedException {
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap(name);
	}

	// Taps the sheet row with that text.
	static void pick(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The sheet row is found by its text inside the latest dialog's view tree.
		PayTest.find(d.getWindow().getDecorView(), text).performClick();
		TestSupport.idle();
	}

	/**
	 * Returns the first ImageView found depth-first, or null when the tree holds none.
	 */
	static ImageView image(View v) {
		if (v instanceof ImageView)
			return (ImageView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView m = image(((ViewGroup) v).getChildAt(i));
				if (m != null)
					return m;
			}
		return null;
	}

	@Test
	public void signInAndBindEndInTheirErrorCodes() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		// no QQ app: the sign-in ends in EC2100
		TestSupport.tap("qq");
		assertEquals("Sign-in with QQ or WeChat failed or was cancelled.", TestSupport.alertText());
		// The channel tried stays in the swap node even though the sign-in failed.
		assertEquals("qq", UtilsApp.gsSwap().get("third.chnl"));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

		// WeChat signs in but its token cannot be fetched (HTTPS through a closed proxy): EC2101
		try (ServerSocket closed = new ServerSocket(0)) {
			// Port 0 picks a free port. The socket closes at the end of the block, so a connection
			// to that port is refused.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "" + closed.getLocalPort());
		}
		SocialApi.setNextAuthForTest(Map.of("code", "C0DE"));
		TestSupport.tap("wechat");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("Your QQ or WeChat profile could not be read.")));
		assertEquals("wx", UtilsApp.gsSwap().get("third.chnl"));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

		// binding from the settings: EC2100 too
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
		TestSupport.tap("set");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("SettingsController")));
		TestSupport.tap("bindwx");
		assertEquals("Sign-in with QQ or WeChat failed or was cancelled.", TestSupport.alertText());
	}

	@Test
	public void shareMenusOpenAndTheQrCodeReads() throws Exception {
		CarServer srv = TestSupport.startServer();
		// Turns on the share module for the car before the app starts and reads it.
		srv.device("T0001").modules.put("share", 1L);
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));

		// car sharing: the menu offers what the account's roles allow; a QQ share reports its error
		TestSupport.tap("sharecar");
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		pick("Invite a friend on QQ");
		assertTrue(TestSupport.waitFor(() -> "QQ share onError:QQ not installed".equals(ShadowToast.getTextOfLatestToast())));

		// no role allows any entry: the menu is not open
		UtilsField.runtime().node("menu").clear();
		again("sharecar");
		assertTrue(TestSupport.waitFor(() -> TestSupport.alertText().equals("This is not open to your account.")));
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

		// the share menu's QR code holds the invitation link with the code the server issued for the car
		TestSupport.tap("share");
		// Kept so that the wait below can tell the QR dialog apart from this sheet.
		Dialog sheet = ShadowDialog.getLatestDialog();
		pick("Show the invitation QR code");
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing()));
		Dialog d = ShadowDialog.getLatestDialog();
		// The NATIVE graphics mode gives the bitmap real pixels, which the QR reader needs.
		Bitmap qr = ((BitmapDrawable) image(d.getWindow().getDecorView()).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// The ARGB pixels go to zxing as luminance, are binarised, then decoded as a QR code.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
		// Port 3080 is the third one startServer binds; the code is the one the server stored for
		// the car.
		assertEquals("http://127.0.0.1:3080/h5/invite?code=" + srv.device("T0001").info.get("invite_code"), text);
	}
}
