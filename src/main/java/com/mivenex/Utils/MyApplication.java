package com.mivenex.Utils;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.allure.thirdlogin.SocialApi;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base application: holds the instance, and the hooks through which an app adds its own actions,
 * widget types, speech engines and screens to the framework's registries.
 */
public class MyApplication extends Application {
	private static MyApplication _instance;

	public MyApplication() {
		// Set in the constructor, so it is there before onCreate runs.
		_instance = this;
	}

	public static MyApplication getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetStateChangeReceiver.registerReceiver(this);
		UtilsApp.checkAppStatus(); // application.push must be there before the vendors start
		PushUtils.initApplication(this);
	}

	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager) _instance.getSystemService(Context.POWER_SERVICE);
		// No PowerManager counts as screen off.
		return pm != null && pm.isInteractive();
	}

	public static void initData(Map<String, IData> mapData) {
	}

	public static void initFormatter(Map<String, IFormatter> mapformatter) {
	}

	public String distribute() {
		return "";
	}

	public String wxappid() {
		return "";
	}

	public String packName() {
		// Defaults to the Android package name.
		return getPackageName();
	}

	public SocialApi getSocialApi() {
		return SocialApi.get(this);
	}

	public void restartBleScan() {
		UtilsApp.gsBtCtrl().restartScan();
	}

	/**
	 * Empty default. A subclass fills the registry by overriding it, and the same holds for the
	 * hooks below.
	 */
	public void initAction(TreeMap<String, Class> map) {
	}

	public void initViewCreateor(Map<String, Class> map) {
	}

	public void initSpeech(TreeMap<String, SpeechRecognizer.speechCreator> regSpeech) {
	}

	public void initController(TreeMap<String, ControllerHelper.CfgCreator> regMap) {
	}
}
