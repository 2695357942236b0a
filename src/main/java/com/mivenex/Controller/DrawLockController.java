package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The "DrawLock" screen: a 3x3 pattern pad. gsSwap "drawlock.mode" says what a drawn pattern
 * does: "set" (drawn twice, kept hashed by DbUtil.setPattern and turned on), "check" (the stored
 * one unlocks the app), "reset" (the stored one removes the lock). A pattern is the dot indexes
 * in drawing order, e.g. "0,1,2,5,8". Too many wrong patterns log the user out.
 */
public class DrawLockController extends ConfigController {
	static final int TRIES = 5;
	static final int MIN_DOTS = 4;

	String _mode = "";
	String _first = "";
	/**
	 * Wrong patterns left before logout. Prompts show it in place of {n}, and it is reset only
	 * when a new controller is built.
	 */
	int _left = TRIES;
	TextView _prompt;
	PatternView _pad;

	public DrawLockController(Context context) {
		super(context);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		// Any mode other than "set" or "reset" is handled as "check".
		_mode = UtilsApp.gsSwap().get("drawlock.mode");
		// Config sizes are for a design _vw wide and get scaled to the real width. E.g. _iw 1080
		// and _vw 360 give rate 3, so a pad.size of 300 becomes 900 px. Math.max keeps a zero _vw
		// from dividing by zero.
		float rate = (float) _layout._iw / Math.max(1, _layout._vw);
		int size = (int) (_vcfg.getInt("pad.size") * rate);
		_prompt = new TextView(getContext());
		_prompt.setGravity(Gravity.CENTER);
		_prompt.setTextSize(18);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(_layout._iw, (int) (60 * rate));
		lp.topMargin = (int) (_vcfg.getInt("prompt.top") * rate);
		_layout.addView(_prompt, lp);
		_pad = new PatternView(getContext(), this::onPattern);
		lp = new RelativeLayout.LayoutParams(size, size);
		lp.leftMargin = (_layout._iw - size) / 2;
		lp.topMargin = (int) (_vcfg.getInt("pad.top") * rate);
		_layout.addView(_pad, lp);
		prompt(_mode.equals("set") ? "lang.drawlock.set" : _mode.equals("reset") ? "lang.drawlock.reset" : "lang.drawlock.check");
		// Nothing to draw for a reset without a stored pattern.
		if (_mode.equals("reset") && DbUtil.getInstance().getPattern().isEmpty())
			new Handler(Looper.getMainLooper()).post(() -> {
				// Posted so it runs after viewDidLoad returns. Clearing also sets drawpwd to "0",
				// so the flag does not stay on with no pattern stored.
				clearLock();
				ControllerHelper.showMain();
			});
	}

	void prompt(String key) {
		_prompt.setText(Lang.get(key).replace("{n}", "" + _left));
	}

	public String getPrompt() {
		return _prompt.getText().toString();
	}

	static void clearLock() {
		DbUtil.getInstance().setPattern("");
		UtilsField.config().set(DbUtil.drawpwd, "0");
		UtilsField.saveConfig();
	}

	void onPattern(String pattern) {
		String hash = Password.encode(pattern);
		if (_mode.equals("set")) {
			// "0,1,2" has 3 dots and is too short. _first is kept, so a short second try does not
			// drop the first drawing.
			if (pattern.split(",").length < MIN_DOTS) {
				prompt("lang.drawlock.short");
			} else if (_first.isEmpty()) {
				_first = hash;
				prompt("lang.drawlock.again");
			} else if (!_first.equals(hash)) {
				// A mismatch starts the setup over from the first drawing.
				_first = "";
				prompt("lang.drawlock.differ");
			} else {
				// One lock at a time: the fingerprint lock would be asked before the pattern.
				DbUtil.getInstance().setPattern(hash);
				UtilsField.config().set(DbUtil.drawpwd, "1");
				UtilsField.config().set(DbUtil.touchid, "0");
				UtilsField.saveConfig();
				ControllerHelper.showMain();
			}
			return;
		}
		if (!hash.equals(DbUtil.getInstance().getPattern())) {
			// Pre-decrement: with TRIES 5 the prompts show 4 down to 1, and the fifth wrong
			// pattern logs out.
			if (--_left > 0) {
				prompt("lang.drawlock.wrong");
				return;
			}
			// The saved fields are cleared and written back before the login screen shows.
			UtilsField.clear();
			UtilsField.save();
			ControllerHelper.showLogin("LoginController");
			return;
		}
		// The lock is removed only after the stored pattern has been drawn.
		if (_mode.equals("reset"))
			clearLock();
		else
			UtilsField.setLogin(1);
		ControllerHelper.showMain();
	}

	// The back button leaves a set or reset; a check can't be passed by.
	@Override
	public boolean popController() {
		if (!_mode.equals("check"))
			ControllerHelper.showMain();
		// Always true, so back is consumed here even in check mode, where it does nothing.
		return true;
	}

	/** 3x3 dots; a stroke through them reports their indexes in order when the finger lifts. */
	static class PatternView extends View {
		final ArrayList<Integer> _dots = new ArrayList<>();
		final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Consumer<String> _done;

		PatternView(Context context, Consumer<String> done) {
			super(context);
			_done = done;
		}

		/**
		 * Column i % 3 is centred at 1/6, 3/6 or 5/6 of the width. E.g. i = 5 is column 2, at 5/6.
		 */
		float cx(int i) {
			return getWidth() * (i % 3 * 2 + 1) / 6f;
		}

		/**
		 * Row i / 3, on the same 1/6, 3/6, 5/6 grid.
		 */
		float cy(int i) {
			return getHeight() * (i / 3 * 2 + 1) / 6f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int a = e.getActionMasked();
			if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_CANCEL)
				_dots.clear();
			// The hit radius (min/8) is larger than the drawn dot (min/14), so a touch near a dot
			// still counts.
			float r = Math.min(getWidth(), getHeight()) / 8f;
			// Each dot is added once, in the order the finger reaches it. CANCEL adds nothing.
			for (int i = 0; i < 9 && a != MotionEvent.ACTION_CANCEL; i++)
				if (!_dots.contains(i) && Math.hypot(e.getX() - cx(i), e.getY() - cy(i)) < r)
					_dots.add(i);
			// A lift that touched no dot reports nothing.
			if (a == MotionEvent.ACTION_UP && !_dots.isEmpty()) {
				String p = TextUtils.join(",", _dots);
				// Cleared before the callback, so the pad is empty whatever onPattern does.
				_dots.clear();
				_done.accept(p);
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas c) {
			float r = Math.min(getWidth(), getHeight()) / 14f;
			_paint.setStrokeWidth(r / 2);
			_paint.setColor(0xFF1E88E5);
			// Lines are drawn first so the circles are painted over their ends.
			for (int k = 1; k < _dots.size(); k++)
				c.drawLine(cx(_dots.get(k - 1)), cy(_dots.get(k - 1)), cx(_dots.get(k)), cy(_dots.get(k)), _paint);
			for (int i = 0; i < 9; i++) {
				_paint.setColor(_dots.contains(i) ? 0xFF1E88E5 : 0xFF90A4AE);
				c.drawCircle(cx(i), cy(i), r, _paint);
			}
		}
	}
}
