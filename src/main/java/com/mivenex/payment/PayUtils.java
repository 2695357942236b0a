/*
 * Decides whether to show a renewal or expiry tip for the bound devices. checkExpire refreshes the
 * day thresholds from app config and walks the device list. For the first device whose expire_date
 * falls in a reminder band, it fills the swap node with a day count and device name and shows a
 * localized tip with _h and a duration; if no device matches, it hides tips. _tid and _delay keep
 * that device's state, which _h reads on message 0 to select the device and possibly open the
 * payment or expiry controller.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.TreeUtils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class PayUtils {
	/**
	 * Seconds per day, 86400; all thresholds and delays in this class are in seconds.
	 */
	static final long _daysec = 60 * 60 * 24;

	static final long line = 1080 * _daysec;
	static long show = _daysec * 30;
	static long alert = _daysec * 7;
	static final long _show = _daysec * 30;
	static final long _alert = _daysec * 7;
	static String _tid = "";
	static long _delay;
	static Handler _h = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && !_tid.isEmpty()) {
				UtilsField.updateSelDev(_tid);
				// Only the under-alert and expired bands open a controller; the earlier reminder
				// band just selects the device.
				if (_delay < _alert && _delay >= 0) {
					SendAction.payController(null);
				} else if (_delay < 0) {
					SendAction.payExpireController(null);
				}
			}
		}
	};

	public static void initDate() {
		if (UtilsApp.gsAppCfg().getInt("application.payment.payshow") > 0) {
			// Enabled by the payshow flag but sized by the show key, so show=15 gives 15 * 86400 =
			// 1296000 seconds.
			show =  _daysec * UtilsApp.gsAppCfg().getInt("application.payment.show");
		} else {
			show = _show;
		}
		if (UtilsApp.gsAppCfg().getInt("application.payment.payalert") > 0) {
			alert =  _daysec * UtilsApp.gsAppCfg().getInt("application.payment.alert");
		} else {
			alert = _alert;
		}
	}
	
	public static void checkExpire() {
		TreeNode dev, devs = UtilsField.devices();
		// The local copy is taken before initDate runs, so this call compares against the previous
		// show value while alert is read fresh.
		long show = PayUtils.show, now = System.currentTimeMillis() / 1000;
		long end;
		String date = DateTime.getCurDateTime();

		initDate();
		if (!date.equalsIgnoreCase(UtilsVar.payDate()) && devs != null) {
			for (String tid : devs.enumerator(-1)) {
				dev = devs.node(tid);
				_tid = dev.get("tid");
				if ((end = dev.getLong("expire_date")) > 0) {
					// Example: expiring in 10 days gives _delay 864000, below 30 days (2592000)
					// and above 7 days (604800), so this band matches with day=10. A _delay
					// exactly equal to alert matches no band and the loop moves on.
					if ((_delay = end - now) < show && _delay > alert) {
						// remind about charging at most once per day
						if (!date.equalsIgnoreCase(UtilsVar.getString("pay.aldate"))) {
							UtilsVar.setString("pay.aldate", date);
							UtilsApp.gsSwap().clear();
							UtilsApp.gsSwap().set("day", "" + (int)(_delay / _daysec));
							UtilsApp.gsSwap().set("tname", dev.get("dev_name"));
							ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.device.tooltip.charge"),
								_h, 8000);
						}
						// Returns even when today's reminder was already shown, so later devices
						// are not checked on this call.
						return;
					} else if (_delay < alert && _delay >= 0) {
						UtilsVar.setString("pay.aldate", "");
						UtilsApp.gsSwap().set("day", "" + (int)(_delay / _daysec));
						UtilsApp.gsSwap().set("tname", dev.get("dev_name"));
						ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.device.tooltip.charge"),
								_h, 10000);
						return;
					} else if (_delay < 0) {
						UtilsVar.setString("pay.aldate", "");
						// For expired devices the day count is the number of whole days overdue.
						UtilsApp.gsSwap().set("day", "" + (int)(-_delay / _daysec));
						UtilsApp.gsSwap().set("tname", dev.get("dev_name"));
						ConfigActivity.topActivity().showTips(TreeUtils.formatLang(UtilsApp.gsSwap(), "lang.device.tooltip.expire"),
								_h, 15000);
						return;
					}
				}
			}
		}
		_tid = "";
		_delay = 0;
		ConfigActivity.topActivity().hideTips(false);
	}
}
