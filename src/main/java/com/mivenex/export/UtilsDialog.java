package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * Alerts, confirms and the waiting dialog, shown on the top activity. A button tells its handler
 * by arg1: 0 the first (OK), 1 the second (cancel), -1 when the dialog is dismissed otherwise.
 */
public class UtilsDialog {
	static final Handler _h = new Handler(Looper.getMainLooper());
	static Dialog _waiting;
	static TextView _waitText;

	static void reply(Handler h, int button) {
		if (h != null) {
			// what 0, arg1 the button: 0, 1 or -1.
			Message m = h.obtainMessage(0, button, 0);
			h.sendMessage(m);
		}
	}

	static String text(String key, String part) {
		String v = Lang.get(key + "." + part);
		// A missing "<key>.message" falls back to the text of <key>, then to the key itself, so
		// there is always a message. Other parts may come back empty.
		return v.isEmpty() && part.equals("message") ? (Lang.get(key).isEmpty() ? key : Lang.get(key)) : v;
	}

	public static void showAlert(String langKey, Handler h) {
		String title = text(langKey, "title");
		// One handler serves both buttons here: it gets 0 for OK and -1 for any other dismiss.
		show(title.isEmpty() ? Lang.get("lang.common.keys.info") : title, text(langKey, "message"),
				Lang.get("lang.common.keys.ok"), null, h, h);
	}

	public static void showAlert(String title, String msg, String btn, Handler h) {
		show(title, msg, btn, null, h, h);
	}

	// cfg "info" is a language prefix (.title, .message, .ok).
	public static void showAlert(TreeNode cfg, Handler h) {
		String info = cfg.get("info");
		show(Lang.get(info + ".title"), text(info, "message"), ok(info), null, h, h);
	}

	// Like showAlert(TreeNode, Handler), with a cancel button when the language has ".cancel".
	public static void showAlertConfig(TreeNode cfg, Handler h) {
		String info = cfg.get("info");
		String cancel = Lang.get(info + ".cancel");
		show(Lang.get(info + ".title"), text(info, "message"), ok(info), cancel.isEmpty() ? null : cancel, h, h);
	}

	public static void showConfirm(String langKey, Handler ok, Handler cancel) {
		String c = Lang.get(langKey + ".cancel");
		show(text(langKey, "title"), text(langKey, "message"), ok(langKey),
				c.isEmpty() ? Lang.get("lang.common.keys.cancel") : c, ok, cancel);
	}

	static String ok(String key) {
		String v = Lang.get(key + ".ok");
		return v.isEmpty() ? Lang.get("lang.common.keys.ok") : v;
	}

	static void show(final String title, final String msg, final String okText, final String cancelText,
					 final Handler ok, final Handler cancel) {
		_h.post(() -> {
			ConfigActivity act = ConfigActivity.topActivity();
			// With no activity on top nothing is shown, and no handler hears back.
			if (act == null)
				return;
			// The dismiss listener also runs after a button press; this flag keeps it from sending
			// -1 as well.
			final boolean[] answered = {false};
			AlertDialog.Builder b = new AlertDialog.Builder(act).setMessage(msg)
					.setPositiveButton(okText.isEmpty() ? "OK" : okText, (d, w) -> {
						answered[0] = true;
						reply(ok, 0);
					});
			if (!title.isEmpty())
				b.setTitle(title);
			// A null cancelText means no second button; an empty one shows "Cancel".
			if (cancelText != null)
				b.setNegativeButton(cancelText.isEmpty() ? "Cancel" : cancelText, (d, w) -> {
					answered[0] = true;
					reply(cancel, 1);
				});
			b.setOnDismissListener(d -> {
				if (!answered[0])
					reply(cancel, -1);
			});
			b.show();
		});
	}

	public static void showWaiting() {
		_h.post(() -> {
			ConfigActivity act = ConfigActivity.topActivity();
			// Only one waiting dialog at a time: a call while it shows is ignored.
			if (act == null || (_waiting != null && _waiting.isShowing()))
				return;
			_waitText = new TextView(act);
			_waitText.setPadding(48, 48, 48, 48);
			_waiting = new Dialog(act);
			_waiting.setContentView(_waitText);
			// It cannot be cancelled, so only hideWaiting closes it.
			_waiting.setCancelable(false);
			_waiting.show();
		});
	}

	public static void setWaitingText(final String text) {
		_h.post(() -> {
			// Text set while no waiting dialog exists is lost.
			if (_waitText != null)
				_waitText.setText(text);
		});
	}

	public static void hideWaiting() {
		_h.post(() -> {
			if (_waiting != null) {
				_waiting.dismiss();
				_waiting = null;
				_waitText = null;
			}
		});
	}
}
