package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.TreeUtils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.payment.PayUtils;

/**
 * Reminds the user of what runs out on the current device, in the tip bar: with cfg
 * "module_id", that module's expiry (expired: lang.module.tips.expire, within "days" (default 7)
 * days: lang.module.tips.charge, with {name} {day} {tname}; a tap opens the module's pay chain);
 * without it, the device's service expiry (PayUtils). The step always passes.
 */
public class ActionModuleTips implements IAction {
	/**
	 * Seconds per day; expire_date and now are both in seconds.
	 */
	static final long DAY = 86400;
	/**
	 * Kept for the tap handler, which opens the pay chain of the module and vid the last execute
	 * saw.
	 */
	String _mod = "";
	int _vid;

	final Handler _h = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			SendAction.modExpire(_mod, _vid, null, "");
		}
	};

	@Override
	public int execute(TreeNode cfg, TreeNode msg, int slot, int vid) {
		_mod = cfg.get("module_id");
		_vid = vid;
		TreeNode dev = UtilsField.curdev();
		ConfigActivity act = ConfigActivity.topActivity();
		if (dev != null && act != null) {
			if (_mod.isEmpty())
				PayUtils.checkExpire();
			else
				moduleTips(cfg, dev, act);
		}
		// Always answered with 0, whether a tip shows or not.
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	void moduleTips(TreeNode cfg, TreeNode dev, ConfigActivity act) {
		TreeNode mods = UtilsField.modules(UtilsField.getTid(dev));
		if (!mods.has(_mod + ".expire_date"))
			return;
		long ed = mods.getLong(_mod + ".expire_date");
		// negative or 1: no expiry
		if (ed < 0 || ed == 1)
			return;
		// Seconds until expiry, negative once past.
		long left = ed - System.currentTimeMillis() / 1000;
		long days = cfg.getInt("days") > 0 ? cfg.getInt("days") : 7;
		TreeNode vars = new TreeNode();
		vars.set("name", Lang.get("lang.module.name." + _mod).isEmpty() ? _mod : Lang.get("lang.module.name." + _mod));
		vars.set("tname", UtilsField.getTName(dev));
		// Whole days rounded down, of time left or time since expiry: 200,000 s gives 2.
		vars.set("day", "" + Math.abs(left) / DAY);
		if (left < 0)
			act.showTips(TreeUtils.formatLang(vars, "lang.module.tips.expire"), _h, 10000);
		else if (left < days * DAY)
			act.showTips(TreeUtils.formatLang(vars, "lang.module.tips.charge"), _h, 8000);
	}

	@Override
	public void finish(TreeNode cfg, TreeNode result) {
	}

	@Override
	public String type() {
		return "modtips";
	}
}
