package com.mivenex.Activity;

import android.os.Bundle;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.push.PushUtils;

/**
 * The main activity: loads the config, then shows the first screen by the login state: the login
 * screen, the configured lock (fingerprint or pattern) or the main screen.
 */
public class MainActivity extends ConfigActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the base class's setup already finds this activity as the
		// main one.
		_mainAct = this;
		super.onCreate(savedInstanceState);
		UtilsApp.load();
		UtilsApp.checkupdate();
		showFirst();
		PushUtils.mainRegPush();
	}

	protected void showFirst() {
		if (UtilsField.login() <= 0) {
			ControllerHelper.showLogin("LoginController");
		} else if (UtilsField.config().get(DbUtil.touchid).equals("1")) {
			ControllerHelper.showLogin("TouchIDController");
		} else if (UtilsField.config().get(DbUtil.drawpwd).equals("1")) {
			// Tells the DrawLock screen to check the pattern rather than set a new one.
			UtilsApp.gsSwap().set("drawlock.mode", "check");
			ControllerHelper.showLogin("DrawLock");
		} else {
			ControllerHelper.showMain();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points here, so a newer main activity registered earlier is
		// kept.
		if (_mainAct == this)
			_mainAct = null;
		super.onDestroy();
	}
}
