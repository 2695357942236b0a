package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.mivenex.istartcar.wxapi.AppApplication;
import com.mivenex.speech.SpeechRecognizer;
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudOneSentenceRecognizer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import carserver.CarServer;

/** Push registration per phone brand, voice commands, the message list. */
@RunWith(RobolectricTestRunner.class)
public class PushVoiceTest {
	// A new process on a Xiaomi phone: no config loaded and no push token yet when the app starts.
	public static class XiaomiPhone extends AppApplication {
		/**
		 * Runs in the constructor, before the app's own start, so that start already sees a Xiaomi
		 * phone with no config, status -1 and an empty push token.
		 */
		public XiaomiPhone() {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
			UtilsApp.gsAppCfg().clear();
			UtilsApp.appStatus = -1;
			UtilsVar.gsVar.set("push.token", "");
			UtilsVar.gsVar.set("push.chnl", "");
		}
	}

	public static class VivoPhone extends AppApplication {
		/**
		 * Set before the app starts, because vivo registers at the app's start.
		 */
		public VivoPhone() {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "vivo");
		}
	}

	CarServer srv;

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	void panel() throws Exception {
		srv = TestSupport.startServer();
		TestSupport.loggedOut();
		TestSupport.launch();
		TestSupport.tap("demo");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("MainController")));
	}

	// The channel of a 100061 registration the server got.
	String registered() {
		// Empty when no registration has come, so waitFor can compare it with a channel name.
		JSONObject r = srv.lastRequest("100061");
		return r == null ? "" : r.optJSONObject("body").optString("pushchnl");
	}

	@Test
	@Config(application = XiaomiPhone.class)
	public void xiaomiPhoneRegistersAtStartAndSendsTheTokenOnceLoggedIn() throws Exception {
		panel();
		assertTrue(TestSupport.waitFor(() -> registered().equals("xiaomi")));
		String token = srv.lastRequest("100061").optJSONObject("body").optString("pushid");
		assertFalse(token.isEmpty());
		// The pushid sent must be the token the server stored for account 888888.
		assertEquals(token, srv.pushToken(srv.account("888888").uid));
	}

	// vivo registers at the app's start, Huawei and OPPO from the main activity.
	@Test
	@Config(application = VivoPhone.class)
	public void eachBrandRegistersWithItsVendor() throws Exception {
		panel();
		assertTrue(TestSupport.waitFor(() -> registered().equals("vivo")));
		String[][] brands = {{"HUAWEI", "huawei"}, {"OPPO", "oppo"}};
		for (String[] b : brands) {
			// A new launch is needed because these brands register from the main activity. b[0]
			// names the brand in a failure.
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", b[0]);
			TestSupport.launch();
			assertTrue(b[0], TestSupport.waitFor(() -> registered().equals(b[1])));
		}
	}

	TextView popup() {
		return ConfigActivity.topActivity().findViewById(R.id.speech_tips);
	}

	// Taps the voice button, says the phrase, taps it again.
	void say(String phrase) throws Exception {
		TestSupport.tap("voice");
		// The popup shows while the app is listening.
		assertTrue(popup().isShown());
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		// Sets the phrase the recognizer hears before listening stops.
		QCloudOneSentenceRecognizer.hear(phrase);
		TestSupport.tap("voice");
		// The second tap ends listening and hides the popup.
		assertFalse(popup().isShown());
		Thread.sleep(1000);
	}

	@Test
	public void voiceButtonRunsWhatIsSaid() throws Exception {
		SpeechRecognizer.destory(); // the engine of an earlier test's activity
		// Granted before launch so the voice button may record.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		panel();
		// a key of lang.voice.keys runs its chain
		say("please unlock the car");
		// The unlock chain shows as lockst "0" on the server's car.
		assertTrue(TestSupport.waitFor(() -> "0".equals(srv.device("T0001").lloc.get("lockst"))));
		// else the phrase rules of SendAction.onVoiceFinsh
		say("我的车在哪里");
		assertTrue(TestSupport.waitFor(() -> TestSupport.top().getTitle().equals("TrackController")));
	}

	Intent started() {
		// Takes the oldest started activity not yet read, so each call sees the next intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void phrasesDialOrSearchTheDestination() throws Exception {
		panel();
		// "120" alone dials as well, while "警" alone matches nothing and gives an empty string.
		String[][] calls = {{"火警", "tel:119"}, {"急救报警", "tel:120"}, {"交通报警", "tel:122"}, {"我要报警", "tel:110"},
				{"120", "tel:120"}};
		for (String[] c : calls) {
			assertEquals(c[0], "success", SendAction.onVoiceFinsh(c[0]));
			Intent i = started();
			assertEquals(Intent.ACTION_DIAL, i.getAction());
			assertEquals(c[0], c[1], i.getDataString());
		}
		assertEquals("", SendAction.onVoiceFinsh("警"));

		String[][] places = {{"导航到机场", "机场"}, {"导航火车站", "火车站"}, {"我要去公司", "公司"}};
		for (String[] p : places) {
			SendAction.onVoiceFinsh(p[0]);
			TestSupport.idle();
			// The destination and the mode are left in the swap store for the map.
			assertEquals(p[1], UtilsApp.gsSwap().get("map.search.key"));
			assertEquals("nav", UtilsApp.gsSwap().get("map.search.mode"));
			Intent i = started();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			// Decoded so the Chinese text compares unescaped.
			assertEquals("geo:0,0?q=" + p[1], Uri.decode(i.getDataString()));
		}
		// navigating to the car itself goes to the car's navigation
		SendAction.onVoiceFinsh("导航到我的车");
		TestSupport.idle();
		assertEquals("Open navigation to the car?", TestSupport.alertText());
	}

	/**
	 * Collects the text of every TextView under v, depth first, into out.
	 */
	static void texts(View v, List<String> out) {
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	List<String> shown() {
		List<String> l = new ArrayList<>();
		texts(TestSupport.top(), l);
		return l;
	}

	@Test
	public void messageListShowsTheCarsEvents() throws Exception {
		panel();
		TestSupport.tap("msg");
		assertTrue(TestSupport.waitFor(() -> shown().contains("No messages")));
		ControllerHelper.popControler(true);

		// The panic button asks first; confirming makes the server record an alarm_time event.
		TestSupport.tap("panic");
		TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.waitFor(() -> srv.device("T0001").events.containsKey("alarm_time")));
		Thread.sleep(1000); // the button drops taps within 900 ms of the last one
		TestSupport.tap("msg");
		assertTrue(TestSupport.waitFor(() -> shown().contains("alarm_time")));
		assertTrue(shown().contains("My car"));
		assertFalse(shown().contains("No messages"));
	}

	@Test
	public void videoPhraseHandsThePlayerAContentUri() throws Exception {
		panel();
		// Android 7 and later stop an app handing out a file:// URI; its own start sets this.
		StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
		ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
		try {
			assertEquals("success", SendAction.onVoiceFinsh("播放视频"));
		} finally {
			StrictMode.setVmPolicy(policy);
		}
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/*", i.getType());
		assertEquals("content", i.getData().getScheme());
		// Without this grant the player cannot read the content URI.
		assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
