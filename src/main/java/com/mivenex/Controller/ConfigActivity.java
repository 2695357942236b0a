package com.mivenex.Controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

/**
 * The activity that hosts the screens (ConfigControllers) in one frame; it keeps the screen
 * metrics the controllers size themselves by, and a tip bar at the bottom.
 */
public class ConfigActivity extends Activity {
	/**
	 * _topAct is the last created or resumed activity; topActivity falls back to _mainAct when it
	 * is null.
	 */
	public static ConfigActivity _mainAct;
	static ConfigActivity _topAct;
	/**
	 * Pixel metrics of the last created activity, shared by all controllers.
	 */
	public static int _width, _sttop, _screen_height, _app_height;

	protected RelativeLayout _frame;
	TextView _tips;
	boolean _resumed;

	public static ConfigActivity topActivity() {
		return _topAct != null ? _topAct : _mainAct;
	}

	public static int appheight() {
		return _app_height;
	}

	public static int screenheight() {
		return _screen_height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_topAct = this;
		_width = getResources().getDisplayMetrics().widthPixels;
		_screen_height = ScreenUtil.getScreenRealHeight(this);
		_app_height = ScreenUtil.getScreenHeight(this);
		_sttop = ScreenUtil.getStatusBarHeight(this);
		_frame = new RelativeLayout(this);
		setContentView(_frame);
		// A restored activity restores app state; a fresh one checks it instead.
		if (savedInstanceState != null)
			UtilsApp.onRestoreInstanceState();
		else
			UtilsApp.checkAppStatus();
	}

	public RelativeLayout frame() {
		return _frame;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume, so returning to an older activity makes it top again.
		_topAct = this;
		_resumed = true;
		UtilsApp.checkWnd();
		ConfigController top = ControllerHelper.top();
		if (top != null)
			top.onResume();
	}

	@Override
	protected void onPause() {
		_resumed = false;
		ConfigController top = ControllerHelper.top();
		if (top != null)
			top.onPause();
		// Settings are saved on every pause, while the process may still be killed afterwards.
		UtilsField.saveall();
		super.onPause();
	}

	public boolean isResumed2() {
		return _resumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with more than one screen is always consumed; the top screen decides through
		// keyBackClicked whether it closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && ControllerHelper.size() > 1) {
			ConfigController top = ControllerHelper.top();
			if (top.keyBackClicked())
				ControllerHelper.popControler(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public int getIcon() {
		return android.R.drawable.sym_def_app_icon;
	}

	// The frame class of the main screen.
	public Class getMainClass() {
		return getClass();
	}

	public void showMain() {
		ControllerHelper.showMain();
	}

	// After a login the main screen replaces whatever is shown.
	public void updMain() {
		// Posted to the UI thread, so it may be called from any thread.
		runOnUiThread(ControllerHelper::showMain);
	}

	public void removeWidget() {
		ActionMngInput.closeWnd();
	}

	// A tip bar at the bottom; a tap on it sends an empty message to h. ms > 0 hides it after ms.
	public void showTips(String text, final Handler h, int ms) {
		if (_tips == null) {
			_tips = new TextView(this);
			_tips.setBackgroundColor(0xE0FFF3CD);
			_tips.setTextColor(Color.BLACK);
			_tips.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			_frame.addView(_tips, lp);
		}
		// Brought to front each time, since screens added later sit above it.
		_tips.bringToFront();
		_tips.setText(text);
		_tips.setVisibility(TextView.VISIBLE);
		// Replaced on each call, so a tap reaches the handler of the latest tip.
		_tips.setOnClickListener(v -> {
			hideTips(false);
			if (h != null)
				h.sendEmptyMessage(0);
		});
		if (ms > 0)
			_tips.postDelayed(() -> hideTips(false), ms);
	}

	public void hideTips(boolean animated) {
		if (_tips != null)
			_tips.setVisibility(TextView.GONE);
	}
}
